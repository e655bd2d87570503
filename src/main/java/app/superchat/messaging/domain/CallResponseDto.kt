/*
 * Serializable record of one user's action on a call invitation, naming the invitation, the room
 * and the acting user.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CallResponseDto(
    val invitationId: String,
    val roomId: String,
    val action: CallAction,
    val actorUserId: String,
    val actorDisplayName: String,
)
