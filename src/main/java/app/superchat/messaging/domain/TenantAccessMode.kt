/*
 * Serializable two-value enum whose wire names are the lowercase strings "open" and "invite_only".
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TenantAccessMode {
    @SerialName("open")
    Open,

    @SerialName("invite_only")
    InviteOnly,
}
