/*
 * Serializable upload instructions with URL, epoch-second expiry and required headers;
 * readyAttachment defaults to null, so payloads may omit it.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentUploadDto(
    val attachmentId: String,
    val uploadUrl: String,
    val expiresAtEpochSeconds: Long,
    val requiredHeaders: Map<String, String>,
    val readyAttachment: PendingAttachmentDto? = null,
)
