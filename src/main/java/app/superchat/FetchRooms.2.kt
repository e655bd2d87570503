package app.superchat

import app.superchat.messaging.domain.RoomDto

/**
 * Unwraps the rooms response to its list; failures propagate to callers.
 */
internal suspend fun SuperchatViewModel.fetchRooms(): List<RoomDto> = rest.rooms().rooms
