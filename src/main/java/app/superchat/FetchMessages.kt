/*
 * Returns only the message list from the rest client's room messages response.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto

internal suspend fun SuperchatViewModel.fetchMessages(roomId: String): List<MessageDto> = rest.messages(roomId).messages
