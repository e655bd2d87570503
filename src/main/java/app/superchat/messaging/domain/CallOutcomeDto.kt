/*
 * Holds one call invitation's record as a serializable value: room, media, direction, initiator,
 * state, end reason and epoch-second timestamps.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input: they become null, and revision becomes
 * 0.
 */
@Serializable
data class CallOutcomeDto(
    val invitationId: String,
    val roomId: String,
    val media: CallMedia,
    val direction: CallDirection,
    val initiatorUserId: String,
    val initiatorDisplayName: String,
    val state: CallOutcomeState,
    val endReason: CallOutcomeEndReason? = null,
    val createdAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
    val ringingAtEpochSeconds: Long? = null,
    val connectedAtEpochSeconds: Long? = null,
    val endedAtEpochSeconds: Long? = null,
    val durationSeconds: Long? = null,
    val revision: Long = 0L,
    val viewerResponse: CallAction? = null,
    val displayTitle: String? = null,
)
