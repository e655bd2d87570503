/*
 * Serializable request body that holds only the reason code string for revoking a sanction.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
public data class RevokeModerationSanctionRequest(
    public val reasonCode: String,
)
