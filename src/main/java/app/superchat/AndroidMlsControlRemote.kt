/*
 * Implements MlsControlRemote by forwarding each call to MessagingRestClient with the same room id
 * and arguments. Publishing, paged inbox reads and acknowledgements pass their request objects
 * through unchanged and return the client's results. confirmReady is the only method that builds a
 * request itself.
 */
package app.superchat

import app.superchat.crypto.coordinator.MlsControlRemote
import app.superchat.messaging.AcknowledgeMlsControlRequest
import app.superchat.messaging.MlsControlAcknowledgementDto
import app.superchat.messaging.MlsControlInboxPage
import app.superchat.messaging.MlsControlMessageDto
import app.superchat.messaging.PublishMlsControlMessageRequest
import app.superchat.messaging.client.MessagingRestClient
import app.superchat.messaging.domain.ConfirmEncryptionReadyRequest

internal class AndroidMlsControlRemote(
    private val rest: MessagingRestClient,
) : MlsControlRemote {
    override suspend fun publish(
        roomId: String,
        request: PublishMlsControlMessageRequest,
    ): List<MlsControlMessageDto> = rest.publishMlsControl(roomId, request)

    /**
     * afterSequence and limit go to the server unchanged and set where the page starts and how
     * large it is.
     */
    override suspend fun inbox(
        roomId: String,
        deviceId: String,
        afterSequence: Long,
        limit: Int,
    ): MlsControlInboxPage = rest.mlsControlInbox(roomId, deviceId, afterSequence, limit)

    override suspend fun acknowledge(
        roomId: String,
        request: AcknowledgeMlsControlRequest,
    ): MlsControlAcknowledgementDto =
        rest.acknowledgeMlsControl(roomId, request)

    override suspend fun confirmReady(
        roomId: String,
        activationId: String,
        deviceId: String,
        acknowledgedThroughSequence: Long,
    ) {
        // The response is discarded, so a failure surfaces only as an exception from the client.
        rest.confirmEncryptionReady(
            roomId,
            ConfirmEncryptionReadyRequest(
                activationId = activationId,
                deviceId = deviceId,
                acknowledgedThroughSequence = acknowledgedThroughSequence,
            ),
        )
    }
}
