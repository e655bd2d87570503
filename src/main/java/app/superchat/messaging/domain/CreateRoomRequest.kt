/*
 * Serializable room-creation request in which kind and members are required, while title is
 * optional and decodes to null when omitted.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreateRoomRequest(
    val kind: RoomKind,
    val title: String? = null,
    val members: List<MemberSeed>,
)
