package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Inline snapshot of the message being replied to.
 */
@Serializable
data class ReplyPreviewDto(
    val messageId: String,
    val authorId: String,
    val authorName: String,
    val text: String,
    val deleted: Boolean = false,
)
