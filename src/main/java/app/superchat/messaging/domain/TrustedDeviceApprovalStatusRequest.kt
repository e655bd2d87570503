/*
 * Holds the approval ID, session binding and attempt nonce for a serializable status request.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class TrustedDeviceApprovalStatusRequest(
    val approvalId: String,
    val sessionBinding: String,
    val attemptNonce: String,
)
