/*
 * Holds a room and a callback; invoking it passes that room to the callback.
 */
package app.superchat

import app.superchat.messaging.domain.RoomDto

/**
 * Click handler of one room row: opens that room.
 */
class OpenRoomAction(
    private val onOpen: (RoomDto) -> Unit,
    private val room: RoomDto,
) : () -> Unit {
    override fun invoke() {
        onOpen(room)
    }
}
