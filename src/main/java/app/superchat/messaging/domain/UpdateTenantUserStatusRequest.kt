/*
 * Serializable request payload carrying an enabled flag together with a reason code string.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class UpdateTenantUserStatusRequest(
    val enabled: Boolean,
    val reasonCode: String,
)
