/*
 * Hands each realtime event collected from the flow to the view model's handleRealtimeEvent, and
 * emit waits for that handling to finish.
 */
package app.superchat

import app.superchat.messaging.domain.RealtimeEvent

import kotlinx.coroutines.flow.FlowCollector

internal class RealtimeEventCollector(
    private val viewModel: SuperchatViewModel,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent) {
        viewModel.handleRealtimeEvent(value)
    }
}
