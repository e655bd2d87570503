/*
 * Serializable request to start trusted-device approval; purpose defaults to Login, while the
 * other three fields must be present when decoding.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class StartTrustedDeviceApprovalRequest(
    val requestId: String,
    val purpose: TrustedDeviceApprovalPurpose = TrustedDeviceApprovalPurpose.Login,
    val sessionBinding: String,
    val attemptNonce: String,
)
