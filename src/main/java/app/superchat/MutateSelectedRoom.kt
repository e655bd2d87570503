/*
 * Runs the given mutation on the selected room, returning null without calling block when no room
 * is selected.
 */
package app.superchat

import app.superchat.messaging.domain.RoomDetailsDto

internal suspend fun SuperchatViewModel.mutateSelectedRoom(
        block: suspend (roomId: String) -> RoomDetailsDto,
    ): RoomDetailsDto? {
        val roomId = state.value.selectedRoomId ?: return null
return block(roomId)
    }
