/*
 * Serializable request carrying one attachment upload's id, kind, file name, content type, byte
 * size and hash string.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreateAttachmentUploadRequest(
    val clientUploadId: String,
    val kind: AttachmentKind,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long,
    val sha256Base64Url: String,
)
