/*
 * Serializable set of six states an attachment upload can be in.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AttachmentUploadStatus {
    Pending,
    Scanning,
    Ready,
    Bound,
    Rejected,
    Deleting,
}
