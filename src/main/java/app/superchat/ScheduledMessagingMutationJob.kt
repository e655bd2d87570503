/*
 * Runs a scheduled-messaging mutation block and, whether it returns or throws, drops the job-map
 * entry for the fence's target only if that entry still holds this coroutine's Job.
 */
package app.superchat

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job

internal class ScheduledMessagingMutationJob(
    private val block: suspend () -> Unit,
    private val model: SuperchatViewModel,
    private val fence: AndroidScheduledMessagingMutationFence,
) {
    suspend fun runJob() {
        try {
            block()
        } finally {
            val job = coroutineContext[Job]
            // A newer job may already have replaced this one for the same target.
            if (model.scheduledMessagingMutationJobs[fence.targetKey] === job) {
                model.scheduledMessagingMutationJobs.remove(fence.targetKey)
            }
            // This runs even when a newer job owns the map entry.
            model.scheduledMessagingMutationGate.finish(fence)
        }
    }
}
