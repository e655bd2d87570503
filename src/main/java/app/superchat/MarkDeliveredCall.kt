/*
 * Reports one message as delivered, using the room id and message id carried by the message
 * itself.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.StatusResponse

internal class MarkDeliveredCall(
    private val model: SuperchatViewModel,
    private val message: MessageDto,
) {
    suspend operator fun invoke(): StatusResponse = model.rest.markDelivered(message.roomId, message.id)
}
