/*
 * Holds one appeal against a sanction as a kotlinx-serializable record; the reviewer, resolution
 * code and review time default to null when absent from decoded input.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ModerationAppealDto(
    val appealId: String,
    val sanctionId: String,
    val appellantUserId: String,
    val status: ModerationAppealStatus,
    val comment: String,
    val reviewerUserId: String? = null,
    val resolutionCode: String? = null,
    val createdAt: String,
    val reviewedAt: String? = null,
)
