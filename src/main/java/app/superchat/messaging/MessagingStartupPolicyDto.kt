/*
 * Serializable startup policy that tells messaging clients the service state, retry timing,
 * minimum versions, capabilities and corporate SSO settings.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode as an available service on
 * contract version 1.
 */
@Serializable
data class MessagingStartupPolicyDto(
    val contractVersion: Int = 1,
    val serviceState: MessagingServiceState = MessagingServiceState.AVAILABLE,
    val maintenanceCode: String? = null,
    val retryAfterEpochSeconds: Long? = null,
    val minimumClientVersions: MessagingMinimumClientVersionsDto = MessagingMinimumClientVersionsDto(),
    val capabilities: Set<String> = setOf("startup.contract.v1"),
    val corporateSso: MessagingCorporateSsoDto = MessagingCorporateSsoDto(),
)
