/*
 * Declares the remote calls for one room's MLS control channel. They cover paging a device's
 * control inbox after a given sequence number, publishing control messages, acknowledging received
 * messages, and confirming that a device is ready for an activation. The readiness call carries
 * the sequence number up to which that device has acknowledged messages.
 */
package app.superchat.crypto.coordinator

import app.superchat.messaging.AcknowledgeMlsControlRequest
import app.superchat.messaging.MlsControlAcknowledgementDto
import app.superchat.messaging.MlsControlInboxPage
import app.superchat.messaging.MlsControlMessageDto
import app.superchat.messaging.PublishMlsControlMessageRequest

public interface MlsControlRemote {
    public suspend fun inbox(
        roomId: String,
        deviceId: String,
        afterSequence: Long,
        limit: Int
    ): MlsControlInboxPage

    public suspend fun publish(
        roomId: String,
        request: PublishMlsControlMessageRequest
    ): List<MlsControlMessageDto>

    public suspend fun acknowledge(
        roomId: String,
        request: AcknowledgeMlsControlRequest
    ): MlsControlAcknowledgementDto

    public suspend fun confirmReady(
        roomId: String,
        activationId: String,
        deviceId: String,
        acknowledgedThroughSequence: Long
    )
}
