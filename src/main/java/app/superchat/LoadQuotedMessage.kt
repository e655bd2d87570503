/*
 * Fetches the quoted message and returns it only when neither deletedAt nor expiredAtEpochSeconds
 * is set; otherwise check throws IllegalStateException.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RoomDto

internal suspend fun SuperchatViewModel.loadQuotedMessage(room: RoomDto, messageId: String): MessageDto {
    val dto = rest.getMessage(room.id, messageId)
    check(dto.deletedAt == null && dto.expiredAtEpochSeconds == null) { "Исходное сообщение удалено или недоступно" }
    return dto
}
