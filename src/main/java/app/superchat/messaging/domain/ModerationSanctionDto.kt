/*
 * Serializable record of one moderation sanction against a user, optionally tied to a report.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Expiry is stored as epoch seconds, while the creation and revocation times are strings.
 */
@Serializable
data class ModerationSanctionDto(
    val sanctionId: String,
    val targetUserId: String,
    val kind: ModerationSanctionKind,
    val reasonCode: String,
    val reportId: String? = null,
    val createdByUserId: String,
    val createdAt: String,
    val expiresAtEpochSeconds: Long,
    val revokedAt: String? = null,
)
