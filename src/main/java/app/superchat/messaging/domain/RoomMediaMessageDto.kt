/*
 * Serializable room media message with its attachments; expiry and links fall back to null and an
 * empty list when absent from the input.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class RoomMediaMessageDto(
    val messageId: String,
    val createdAt: String,
    val attachments: List<AttachmentDto>,
    val expiresAtEpochSeconds: Long? = null,
    val links: List<String> = emptyList(),
)
