/*
 * One attachment queued for a room, with its queue status, error text, uploaded result and whether
 * a send was attempted.
 */
package app.superchat

import android.net.Uri
import app.superchat.messaging.domain.AttachmentDto

data class AndroidQueuedAttachment(
    val id: String,
    val roomId: String,
    val uri: Uri,
    val caption: String,
    val status: AttachmentQueueStatus = AttachmentQueueStatus.Waiting,
    val error: String? = null,
    val uploaded: AttachmentDto? = null,
    val sendAttempted: Boolean = false,
)
