package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/** Tenant-wide settings an admin can read and change. */
@Serializable
data class TenantSettingsDto(val accessMode: TenantAccessMode)
