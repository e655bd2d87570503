/*
 * Models one realtime command as a kotlinx-serializable record bound to a room; only type and
 * roomId lack defaults, so every other field may be omitted from a payload.
 */
package app.superchat.messaging.domain

import app.superchat.messaging.MessageContentEnvelopeDto
import kotlinx.serialization.Serializable

/**
 * With kotlinx default Json settings, fields equal to their defaults are left out when encoding.
 */
@Serializable
data class RealtimeCommand(
    val type: String,
    val roomId: String,
    val clientMessageId: String? = null,
    val messageId: String? = null,
    val text: String = "",
    val attachments: List<AttachmentDto> = emptyList(),
    val replyToMessageId: String? = null,
    val typing: Boolean = false,
    val contentEnvelope: MessageContentEnvelopeDto? = null,
    val mentions: List<MentionDto> = emptyList()
) {
    /**
     * These are the known type values, but type is a plain String, so any other value still
     * decodes.
     */
    companion object {
        const val TypeDelivered = "delivered"
        const val TypeMessage = "message"
        const val TypeMessageDeleted = "message_deleted"
        const val TypeMessageExpired = "message_expired"
        const val TypeMessageUpdated = "message_updated"
        const val TypeReactionUpdated = "reaction_updated"
        const val TypeRead = "read"
        const val TypeTyping = "typing"
    }
}
