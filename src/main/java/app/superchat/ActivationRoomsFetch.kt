/*
 * Reads the room list out of the rest client's rooms response.
 */
package app.superchat

import app.superchat.messaging.domain.RoomDto

internal class ActivationRoomsFetch(
    private val viewModel: SuperchatViewModel,
) {
    suspend operator fun invoke(): List<RoomDto> = viewModel.rest.rooms().rooms
}
