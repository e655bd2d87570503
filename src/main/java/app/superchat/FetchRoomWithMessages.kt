/*
 * Loads a room's details, then its messages, through two sequential REST calls and returns them
 * together as a pair.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RoomDetailsDto

internal suspend fun SuperchatViewModel.fetchRoomWithMessages(roomId: String): Pair<RoomDetailsDto, List<MessageDto>> {
    val details = rest.roomDetails(roomId)
    val page = rest.messages(roomId)
    return details to page.messages
}
