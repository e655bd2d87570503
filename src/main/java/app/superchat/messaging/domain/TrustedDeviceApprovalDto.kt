/*
 * Serializable record of an approval's id, purpose, status and expiry in epoch seconds, without
 * the challenge text.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class TrustedDeviceApprovalDto(
    val approvalId: String,
    val purpose: TrustedDeviceApprovalPurpose,
    val status: TrustedDeviceApprovalStatus,
    val expiresAtEpochSeconds: Long
)
