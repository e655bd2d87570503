package app.superchat

/** Restored rows come back paused unless they were already sent. */
fun restoredAttachmentQueueStatus(status: AttachmentQueueStatus): AttachmentQueueStatus =
    if (status == AttachmentQueueStatus.Sent) status else AttachmentQueueStatus.Paused

/** Sent rows can be removed, as can waiting, paused or failed rows whose send was never attempted. */
fun attachmentQueueCanRemove(status: AttachmentQueueStatus, sendAttempted: Boolean): Boolean =
    status == AttachmentQueueStatus.Sent ||
        (
            !sendAttempted &&
                status in setOf(AttachmentQueueStatus.Waiting, AttachmentQueueStatus.Paused, AttachmentQueueStatus.Failed)
            )
