/*
 * Loads a room's details from the rest client by room id.
 */
package app.superchat

import app.superchat.messaging.domain.RoomDetailsDto

internal suspend fun SuperchatViewModel.fetchRoomState(roomId: String): RoomDetailsDto = rest.roomDetails(roomId)
