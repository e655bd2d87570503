package app.superchat

import app.superchat.messaging.domain.RoomDto

/**
 * Returns the rooms list unwrapped from the result of model.rest.rooms().
 */
internal suspend fun fetchRooms(model: SuperchatViewModel): List<RoomDto> =
    model.rest.rooms().rooms
