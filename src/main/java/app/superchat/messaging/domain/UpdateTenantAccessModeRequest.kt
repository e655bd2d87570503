/*
 * Serializable request payload pairing a new TenantAccessMode value with a reason code string.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class UpdateTenantAccessModeRequest(
    val accessMode: TenantAccessMode,
    val reasonCode: String,
)
