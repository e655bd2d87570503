/*
 * Hands one room to the activation manager for synchronization and returns the room it gives back.
 */
package app.superchat

import app.superchat.messaging.domain.RoomDto

internal class ActivationSynchronization(
    private val manager: AndroidMlsActivationManager,
    private val room: RoomDto,
) {
    suspend operator fun invoke(): RoomDto = manager.synchronize(room)
}
