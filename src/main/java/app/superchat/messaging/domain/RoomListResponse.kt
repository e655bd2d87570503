/*
 * Serializable wrapper whose single rooms field holds the RoomDto list.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class RoomListResponse(
    val rooms: List<RoomDto>,
)
