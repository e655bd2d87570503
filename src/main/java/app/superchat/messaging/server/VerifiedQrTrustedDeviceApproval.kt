package app.superchat.messaging.server

import app.superchat.messaging.domain.TrustedDeviceApprovalPurpose
import app.superchat.messaging.domain.TrustedDeviceApprovalStatus

/** Verified trusted-device approval facts from a QR link. */
class VerifiedQrTrustedDeviceApproval(
    val approvalId: String,
    val purpose: TrustedDeviceApprovalPurpose,
    val status: TrustedDeviceApprovalStatus,
    val linkId: String,
    val challenge: String,
    val targetSessionFence: OpaquePushSessionFence,
    val targetSessionGeneration: Long,
    val targetEphemeralPublicKey: QrDeviceEphemeralPublicKey,
    val scope: ProfileContainerScope,
    val trustedDeviceKeyRevision: Long,
    val approvedAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
)
