/*
 * Pairs a created invite's details with its invite code, serializable through
 * kotlinx.serialization.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreatedAdmissionInviteDto(
    val invite: AdmissionInviteDto,
    val inviteCode: String,
)
