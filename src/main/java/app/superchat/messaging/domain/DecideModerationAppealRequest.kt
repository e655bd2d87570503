/*
 * Serializable payload pairing a moderation decision with a required reason code.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class DecideModerationAppealRequest(
    val decision: ModerationDecision,
    val reasonCode: String,
)
