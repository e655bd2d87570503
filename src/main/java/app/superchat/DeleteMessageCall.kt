/*
 * Asks the view model's REST client to delete one message in a room and returns the resulting
 * message.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto

internal class DeleteMessageCall(
    private val model: SuperchatViewModel,
    private val roomId: String,
    private val messageId: String,
) {
    suspend operator fun invoke(): MessageDto = model.rest.deleteMessage(roomId, messageId)
}
