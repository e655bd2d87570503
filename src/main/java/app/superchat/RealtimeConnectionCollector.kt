/*
 * Forwards each realtime connection state change to the view model as a SetRealtimeConnected
 * action.
 */
package app.superchat

import kotlinx.coroutines.flow.FlowCollector

internal class RealtimeConnectionCollector<T>(
    private val viewModel: SuperchatViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.dispatch(SuperchatAction.SetRealtimeConnected(value))
    }
}
