/*
 * Holds one chat message as a serializable record: ids, author, text and timestamp strings, plus
 * optional delivery counts, reply, edit, deletion, reactions, mentions, poll, expiry and
 * forwarding data.
 */
package app.superchat.messaging.domain

import app.superchat.messaging.MessageContentEnvelopeDto
import kotlinx.serialization.Serializable

/**
 * Every property after createdAt has a default, so kotlinx.serialization may decode payloads that
 * omit them; a payload without readBy or delivery yields readBy 0 and delivery Sent.
 */
@Serializable
data class MessageDto(
    val id: String,
    val roomId: String,
    val authorId: String,
    val authorName: String,
    val text: String,
    val createdAt: String,
    val clientMessageId: String? = null,
    val attachments: List<AttachmentDto> = emptyList(),
    val delivery: DeliveryState = DeliveryState.Sent,
    val deliveredTo: Int = 0,
    val readBy: Int = 0,
    val replyTo: ReplyPreviewDto? = null,
    val editedAt: String? = null,
    val deletedAt: String? = null,
    val reactions: List<ReactionDto> = emptyList(),
    val contentEnvelope: MessageContentEnvelopeDto? = null,
    val mentions: List<MentionDto> = emptyList(),
    val poll: PollDto? = null,
    val expiresAtEpochSeconds: Long? = null,
    val expiredAtEpochSeconds: Long? = null,
    val forwardedFrom: ForwardedMessageSourceDto? = null,
)
