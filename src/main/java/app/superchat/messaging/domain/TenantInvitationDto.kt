/*
 * Serializable invitation record: expiry is in epoch seconds while createdAt stays a string, and a
 * missing acceptedAt decodes as null.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class TenantInvitationDto(
    val invitationId: String,
    val targetUserId: String,
    val displayName: String,
    val status: TenantInvitationStatus,
    val createdByUserId: String,
    val createdAt: String,
    val expiresAtEpochSeconds: Long,
    val acceptedAt: String? = null,
)
