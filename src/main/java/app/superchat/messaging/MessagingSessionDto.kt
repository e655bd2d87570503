/*
 * Serializable session record: tenant, user and display name must be present, while roles, startup
 * policy and the three nullable context objects take their defaults when their keys are missing.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class MessagingSessionDto(
    val tenantId: String,
    val userId: String,
    val displayName: String,
    val roles: Set<String> = emptySet(),
    val startup: MessagingStartupPolicyDto = MessagingStartupPolicyDto(),
    val currentDeviceBinding: MessagingWebSessionBindingDto? = null,
    val currentPrincipalContext: MessagingPrincipalContextDto? = null,
    val profileStartupSnapshot: MessagingProfileStartupSnapshotDto? = null,
)
