/*
 * Reacts to each push launch by reprocessing the push inbox; the launch value itself is not read.
 */
package app.superchat

import kotlinx.coroutines.flow.FlowCollector

internal class PushLaunchCollector<T>(
    private val viewModel: SuperchatViewModel,
) : FlowCollector<AndroidPushLaunch> {
    override suspend fun emit(value: AndroidPushLaunch) {
        viewModel.processPushInbox()
    }
}
