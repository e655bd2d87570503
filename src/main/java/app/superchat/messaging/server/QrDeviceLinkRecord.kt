/*
 * Immutable snapshot of one QR device-link attempt, binding its challenge and ephemeral key to a
 * target session fence and generation.
 */
package app.superchat.messaging.server

/**
 * A new record defaults to revision 1 in PendingApproval, with the approval and consume fields
 * null.
 */
class QrDeviceLinkRecord(
    val linkId: String,
    val challenge: String,
    val scope: ProfileContainerScope,
    val targetSessionFence: OpaquePushSessionFence,
    val targetSessionGeneration: Long,
    val targetEphemeralPublicKey: QrDeviceEphemeralPublicKey,
    val createdAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
    val revision: Long = 1,
    val status: QrDeviceLinkStatus = QrDeviceLinkStatus.PendingApproval,
    val trustedApprovalId: String? = null,
    val trustedDeviceKeyRevision: Long? = null,
    val consumeRequestId: String? = null,
)
