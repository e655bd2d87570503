/*
 * Serializable request body carrying just the id of the attachment whose upload is complete.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CompleteAttachmentUploadRequest(
    val attachmentId: String,
)
