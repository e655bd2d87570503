/*
 * Request body naming a target user and display name; its expiry defaults to 604800 seconds (7 ×
 * 24 × 60 × 60).
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreateTenantInvitationRequest(
    val targetUserId: String,
    val displayName: String,
    val expiresInSeconds: Long = 7L * 24L * 60L * 60L,
)
