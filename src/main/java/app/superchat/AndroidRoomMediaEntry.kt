/*
 * Pairs an attachment with its message and optional elapsed-clock deadline.
 */
package app.superchat

import app.superchat.messaging.domain.AttachmentDto

data class AndroidRoomMediaEntry(
    val messageId: String,
    val attachment: AttachmentDto,
    val deadlineElapsedMillis: Long? = null,
)
