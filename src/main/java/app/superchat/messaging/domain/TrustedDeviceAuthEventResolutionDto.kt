/*
 * Serializable record tying an auth event to an approval, with its purpose and an expiry in epoch
 * seconds.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * When the purpose field is absent from the input, it decodes as Login.
 */
@Serializable
data class TrustedDeviceAuthEventResolutionDto(
    val eventId: String,
    val approvalId: String,
    val purpose: TrustedDeviceApprovalPurpose = TrustedDeviceApprovalPurpose.Login,
    val expiresAtEpochSeconds: Long,
)
