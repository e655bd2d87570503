package app.superchat

import app.superchat.messaging.domain.CreateRoomRequest
import app.superchat.messaging.domain.RoomDto

/**
 * Creates a room from a prepared CreateRoomRequest via model.rest and returns the resulting
 * RoomDto.
 */
internal suspend fun createConversation(
    model: SuperchatViewModel,
    request: CreateRoomRequest,
): RoomDto = model.rest.createRoom(request)
