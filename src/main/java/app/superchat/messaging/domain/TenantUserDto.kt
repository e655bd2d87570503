package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/** One user of a tenant. */
@Serializable
data class TenantUserDto(
    val userId: String,
    val displayName: String,
    val status: TenantUserStatus,
    val firstSeenAt: String,
    val lastSeenAt: String,
    val disabledAt: String? = null,
)
