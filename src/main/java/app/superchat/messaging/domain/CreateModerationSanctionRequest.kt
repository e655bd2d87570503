/*
 * Serializable payload describing a sanction to place on a target user.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization lets kind and reportId be omitted and falls back to these
 * defaults.
 */
@Serializable
data class CreateModerationSanctionRequest(
    val targetUserId: String,
    val kind: ModerationSanctionKind = ModerationSanctionKind.MessagingSuspension,
    val reasonCode: String,
    val expiresAtEpochSeconds: Long,
    val reportId: String? = null,
)
