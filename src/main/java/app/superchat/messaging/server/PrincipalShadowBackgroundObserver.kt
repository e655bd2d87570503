/*
 * Passes identities to the shadow runtime away from the caller. trySubmit filters each identity
 * and queues it without suspending, and one coroutine drains the bounded channel, observing each
 * identity under a timeout and recording the result. A disabled runtime gets no channel and no
 * worker, so every submission is ignored.
 */
package app.superchat.messaging.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class PrincipalShadowBackgroundObserver(
    private val runtime: PrincipalShadowRuntime,
    scope: CoroutineScope,
    private val config: PrincipalShadowBackgroundConfig,
) {
    private val channel = if (runtime.enabled) {
        Channel<MessagingIdentity>(config.queueCapacity)
    } else {
        null
    }
    private val worker = channel?.let { queue ->
        scope.launch {
            for (identity in queue) {
                try {
                    withTimeout(config.observationTimeoutMillis) {
                        runtime.observe(identity)
                    }
                    runtime.recordOperational(PrincipalShadowOperationalEvent.COMPLETED)
                } catch (_: TimeoutCancellationException) {
                    runtime.recordOperational(PrincipalShadowOperationalEvent.TIMED_OUT)
                }
            }
        }
    }

    init {
        // If observe throws anything other than a timeout, the worker ends. Closing the channel
        // here makes later submissions return CLOSED instead of filling a queue that nothing
        // drains.
        worker?.invokeOnCompletion { channel?.close() }
    }

    fun trySubmit(identity: MessagingIdentity): PrincipalShadowSubmission {
        val queue = channel ?: return PrincipalShadowSubmission.IGNORED
        if (!runtime.accepts(identity)) return PrincipalShadowSubmission.IGNORED
        val result = queue.trySend(identity)
        return when {
            result.isSuccess -> {
                runtime.recordOperational(PrincipalShadowOperationalEvent.ENQUEUED)
                PrincipalShadowSubmission.ENQUEUED
            }
            result.isClosed -> PrincipalShadowSubmission.CLOSED
            else -> {
                runtime.recordOperational(PrincipalShadowOperationalEvent.DROPPED)
                PrincipalShadowSubmission.DROPPED
            }
        }
    }

    fun close() {
        // close returns true only on the first call, so CLOSED is recorded once. Cancelling the
        // worker abandons any identities still buffered.
        if (channel?.close() == true) {
            worker?.cancel()
            runtime.recordOperational(PrincipalShadowOperationalEvent.CLOSED)
        }
    }
}
