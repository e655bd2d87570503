/*
 * Forwards a message from one room to another through the view model's REST client.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RoomDto

internal class ForwardMessageCall(
    private val model: SuperchatViewModel,
    private val room: RoomDto,
    private val messageId: String,
    private val targetRoomId: String,
    private val clientMessageId: String,
) {
    /**
     * Only the source room's id is used, and clientMessageId is passed through unchanged.
     */
    suspend operator fun invoke(): MessageDto =
        model.rest.forwardMessage(room.id, messageId, targetRoomId, clientMessageId)
}
