/*
 * Wraps outgoing-call creation in at most two requests that share one idempotency key.
 */
package app.superchat

import app.superchat.messaging.domain.CallInvitationDto
import java.io.IOException
import java.util.UUID

/**
 * Starts an outgoing call with one idempotency key and, after a transport failure (the request may
 * have reached the server), sends it once more with the same key while [canRetryOrCleanUp] still
 * allows it; the server answers the repeat with the call the first request created. Refusals by the
 * server are not retried. [attempt] is the outgoing attempt the request belongs to.
 */
internal suspend fun runWithOneAndroidOutgoingTransportRetry(
    attempt: AndroidOutgoingCallAttempt,
    request: suspend (String) -> CallInvitationDto,
    canRetryOrCleanUp: () -> Boolean,
): CallInvitationDto {
    // A fresh key is made for each invocation, and only the two requests inside one invocation
    // share it.
    val idempotencyKey = UUID.randomUUID().toString()
    // Only IOException is caught. Any failure of the second request propagates unchanged.
    return try {
        request(idempotencyKey)
    } catch (failure: IOException) {
        // When a retry is no longer allowed, the original transport failure is rethrown.
        if (!canRetryOrCleanUp()) throw failure
        request(idempotencyKey)
    }
}
