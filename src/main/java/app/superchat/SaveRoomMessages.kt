/*
 * Stores a room's message list in messageCache under its room ID.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto

internal suspend fun SuperchatViewModel.saveRoomMessages(roomId: String, messages: List<MessageDto>) {
    messageCache.saveMessages(roomId, messages)
}
