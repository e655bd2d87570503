/*
 * Serializable record of a message's origin: room, message id, author id and name, and creation
 * time, all as strings.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ForwardedMessageSourceDto(
    val roomId: String,
    val messageId: String,
    val authorId: String,
    val authorName: String,
    val createdAt: String,
)
