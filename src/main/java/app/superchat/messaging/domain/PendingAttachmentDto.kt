/*
 * Holds one attachment upload's record as a serializable immutable value: room and uploader,
 * declared file metadata and hash, expiry, and optional later state such as readiness, message
 * link, dimensions, thumbnail and scan lease.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Defaulted properties may be absent when decoding and take these defaults, so a new record needs
 * only the first ten fields.
 */
@Serializable
data class PendingAttachmentDto(
    val attachmentId: String,
    val roomId: String,
    val uploaderUserId: String,
    val clientUploadId: String,
    val kind: AttachmentKind,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long,
    val sha256Base64Url: String,
    val expiresAtEpochSeconds: Long,
    val ready: Boolean = false,
    val messageId: String? = null,
    val lifecycleStatus: AttachmentUploadStatus = AttachmentUploadStatus.Pending,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnailReady: Boolean = false,
    val thumbnailContentType: String? = null,
    val thumbnailSizeBytes: Long? = null,
    val scanLeaseToken: String? = null,
)
