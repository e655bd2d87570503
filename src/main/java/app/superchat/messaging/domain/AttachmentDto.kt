/*
 * Describes one attachment: its file metadata, its URL and optional image dimensions.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null when they are missing from decoded input.
 */
@Serializable
data class AttachmentDto(
    val id: String,
    val kind: AttachmentKind,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long,
    val url: String,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnailUrl: String? = null // optionnel
)
