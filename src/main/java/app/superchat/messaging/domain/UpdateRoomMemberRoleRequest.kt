package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Request for changing a room member's role.
 */
@Serializable
data class UpdateRoomMemberRoleRequest(
    val userId: String,
    val role: MemberRole,
)
