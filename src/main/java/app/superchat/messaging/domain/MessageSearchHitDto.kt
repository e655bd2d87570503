package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * A single search result. Carries the room, the author and the text of the
 * matching message.
 */
@Serializable
data class MessageSearchHitDto(
    val roomId: String,
    val roomTitle: String,
    val messageId: String,
    val authorId: String,
    val authorName: String,
    val text: String,
    val createdAt: String,
)
