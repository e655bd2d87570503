/*
 * Bundles an attachment object's size, content type, SHA-256 text and optional image and thumbnail
 * details.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so kotlinx decoding accepts input that omits them.
 */
@Serializable
data class AttachmentObjectVerification(
    val sizeBytes: Long,
    val contentType: String,
    val sha256Base64Url: String,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnailContentType: String? = null,
    val thumbnailSizeBytes: Long? = null,
)
