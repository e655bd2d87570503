/*
 * Lists approval purposes; Login serializes as the string "login".
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TrustedDeviceApprovalPurpose {
    @SerialName("login") Login,
}
