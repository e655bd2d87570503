/*
 * Describes an outgoing message as a kotlinx-serializable request; only clientMessageId must be
 * given, and every other field defaults to empty text, empty lists or null.
 */
package app.superchat.messaging.domain

import app.superchat.messaging.MessageContentEnvelopeDto
import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val clientMessageId: String,
    val text: String = "",
    val attachments: List<AttachmentDto> = emptyList(),
    val replyToMessageId: String? = null,
    val contentEnvelope: MessageContentEnvelopeDto? = null,
    val mentions: List<MentionDto> = emptyList(),
)
