/*
 * Maps message security modes to the wire strings "standard" and "e2ee"; any other string fails
 * decoding.
 */
package app.superchat.messaging

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Security mode of one message body. The wire values are those of the room's security mode, so a
 * message's mode reads the same as its conversation's.
 */
@Serializable
enum class MessageSecurityModeDto {
    @SerialName("standard")
    STANDARD,

    @SerialName("e2ee")
    END_TO_END_ENCRYPTED,
}
