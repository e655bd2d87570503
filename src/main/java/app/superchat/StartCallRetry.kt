/*
 * Starts an outgoing call through runWithOneAndroidOutgoingTransportRetry, passing it the
 * startCall request and an ownership-and-session check as canRetryOrCleanUp.
 */
package app.superchat

import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallMedia

/** Android adapter that binds the selected call to the shared one-retry execution. */
internal class StartCallRetry(
    private val outgoingAttempt: AndroidOutgoingCallAttempt,
    private val model: SuperchatViewModel,
    private val roomId: String,
    private val media: CallMedia,
    private val callAuthenticationEpoch: Long,
    private val callUserId: String?,
) {
    suspend operator fun invoke(): CallInvitationDto {
        // Bound reference that takes the idempotency key supplied by the retry primitive.
        val request = StartCallRequest(model, roomId, media)::invoke
        // Re-evaluated on each call, so it reads the current coordinator ownership, authentication
        // epoch and session user; a null callUserId always yields false.
        val canCleanup = {
            model.callAttemptCoordinator.ownsOutgoing(outgoingAttempt) &&
                callUserId != null &&
                canEndAbandonedServerCall(
                    expectedAuthenticationEpoch = callAuthenticationEpoch,
                    expectedUserId = callUserId,
                    currentAuthenticationEpoch = model.authenticationEpoch,
                    currentUserId = model.session?.userId,
                )
        }
        return runWithOneAndroidOutgoingTransportRetry(
            attempt = outgoingAttempt,
            request = request,
            canRetryOrCleanUp = canCleanup,
        )
    }
}
