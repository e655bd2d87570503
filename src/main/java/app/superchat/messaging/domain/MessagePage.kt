package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * A page of messages for cursor-based pagination.
 */
@Serializable
data class MessagePage(
    val messages: List<MessageDto>,
    /** Cursor for the next page; null when this is the last page. */
    val nextCursor: String? = null,
)
