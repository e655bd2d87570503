/*
 * Returns the messages stored in messageCache for a room, without any network call.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto

internal suspend fun SuperchatViewModel.loadCachedMessages(roomId: String): List<MessageDto> = messageCache.messages(roomId)
