package app.superchat

import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallMedia

/** Peer-call REST request invoked by the shared retry primitive. */
internal class StartCallRequest(
    private val model: SuperchatViewModel,
    private val roomId: String,
    private val media: CallMedia,
) {
    /**
     * The retry primitive supplies the idempotency key, and it is passed to the REST call
     * unchanged.
     */
    suspend operator fun invoke(idempotencyKey: String): CallInvitationDto =
        model.rest.startCall(roomId, media, idempotencyKey)
}
