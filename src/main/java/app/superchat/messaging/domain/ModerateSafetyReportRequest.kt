/*
 * Holds a moderation decision and an optional reason code, which defaults to null when omitted.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ModerateSafetyReportRequest(
    val decision: ModerationDecision,
    val reasonCode: String? = null,
)
