package app.superchat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class LaunchCallHistoryJob(
    private val block: suspend () -> Unit,
    private val model: SuperchatViewModel,
) {
    /**
     * coroutineContext here is the receiver scope's, so that scope's Job gets removed.
     */
    suspend operator fun CoroutineScope.invoke() {
        try {
            block()
        } finally {
            // Stop tracking this job once the work ends, whether it succeeded or failed.
            coroutineContext[Job]?.let(model.callHistoryJobs::remove)
        }
    }
}
