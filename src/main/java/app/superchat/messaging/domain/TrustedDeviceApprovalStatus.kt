/*
 * Lists approval states, each serialized with kotlinx.serialization as its lowercase name, for
 * example Consumed as "consumed".
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TrustedDeviceApprovalStatus {
    @SerialName("pending") Pending,
    @SerialName("approved") Approved,
    @SerialName("consumed") Consumed,
    @SerialName("denied") Denied,
    @SerialName("expired") Expired,
}
