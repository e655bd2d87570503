/*
 * Holds one link found in chat together with its source message id and author.
 */
package app.superchat

data class ChatMessageLink(
    val url: String,
    val messageId: String,
    val authorName: String,
)
