/*
 * Describes a call invitation: its session, initiator, and epoch-second creation, expiry and
 * optional end times.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * A missing endedAtEpochSeconds decodes as null.
 */
@Serializable
data class CallInvitationDto(
    val invitationId: String,
    val session: CallSessionDto,
    val initiatorUserId: String,
    val initiatorDisplayName: String,
    val createdAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
    val endedAtEpochSeconds: Long? = null,
)
