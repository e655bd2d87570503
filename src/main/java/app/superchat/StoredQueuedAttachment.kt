/*
 * Serializable record of an attachment queued for a room, with its queue status and any upload
 * result.
 */
package app.superchat

import app.superchat.messaging.domain.AttachmentDto
import kotlinx.serialization.Serializable

/**
 * The defaults let entries that lack upload or send fields still decode.
 */
@Serializable
data class StoredQueuedAttachment(
    val id: String,
    val roomId: String,
    val uri: String,
    val caption: String,
    val status: AttachmentQueueStatus,
    val uploaded: AttachmentDto? = null,
    val sendAttempted: Boolean = false,
)
