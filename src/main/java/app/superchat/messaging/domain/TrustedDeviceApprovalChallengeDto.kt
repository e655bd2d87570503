/*
 * Serializable record of an approval challenge: its id, purpose, Base64URL challenge text and
 * expiry time in epoch seconds.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class TrustedDeviceApprovalChallengeDto(
    val approvalId: String,
    val purpose: TrustedDeviceApprovalPurpose,
    val challengeBase64Url: String,
    val expiresAtEpochSeconds: Long
)
