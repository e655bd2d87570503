/*
 * Lifecycle states of a tenant invitation, decoded from lower-case wire strings; an unknown status
 * fails decoding.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TenantInvitationStatus {
    @SerialName("pending")
    Pending,

    @SerialName("accepted")
    Accepted,

    @SerialName("revoked")
    Revoked,

    @SerialName("expired")
    Expired,
}
