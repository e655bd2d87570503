/*
 * Defines the states a tenant user can be in, serialized under lowercase names.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TenantUserStatus {
    @SerialName("active")
    Active,

    @SerialName("disabled")
    Disabled,

    @SerialName("erased")
    Erased,
}
