/*
 * A four-string request payload for consuming an approval, encoded and decoded through kotlinx
 * serialization.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ConsumeTrustedDeviceApprovalRequest(
    val approvalId: String,
    val sessionBinding: String,
    val attemptNonce: String,
    val consumeRequestId: String,
)
