package app.superchat.messaging

import kotlinx.serialization.Serializable

/**
 * Acknowledges MLS control messages for a device.
 * deviceId: the device that is acknowledging.
 * throughSequence: the sequence number to acknowledge up to.
 */
@Serializable
data class AcknowledgeMlsControlRequest(
    val deviceId: String,
    val throughSequence: Long,
) {
    /**
     * Throws IllegalArgumentException carrying the error code; a throughSequence of zero passes,
     * negatives fail. Returns this for chaining.
     */
    fun requireValid(): AcknowledgeMlsControlRequest {
        require(deviceIdPattern.matches(deviceId)) { "mls_recipient_device_invalid" }
        require(throughSequence >= 0L) { "mls_ack_sequence_invalid" }
        return this
    }
}
