/*
 * Serializable payload holding only the userId to add as a room member.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class AddRoomMemberRequest(
    val userId: String,
)
