/*
 * Serializable payload pairing a sanction identifier with a free-text appeal comment.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreateModerationAppealRequest(
    val sanctionId: String,
    val comment: String,
)
