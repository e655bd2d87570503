/*
 * Carries the approval ID for a lookup, serializable with kotlinx.serialization.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class TrustedDeviceApprovalLookupRequest(
    val approvalId: String,
)
