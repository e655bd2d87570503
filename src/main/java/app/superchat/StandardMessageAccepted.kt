/*
 * Sends text, with an optional reply target and mentions, to a room as a realtime "message"
 * command. It returns the Boolean result of the realtime send.
 */
package app.superchat

import app.superchat.messaging.domain.MentionDto
import app.superchat.messaging.domain.RealtimeCommand
import app.superchat.messaging.domain.RoomDto

internal class StandardMessageAccepted(
    private val viewModel: SuperchatViewModel,
    private val room: RoomDto,
    private val clientMessageId: String,
    private val normalizedText: String,
    private val replyToMessageId: String?,
    private val normalizedMentions: List<MentionDto>,
) {
    suspend operator fun invoke(): Boolean =
        viewModel.realtime.send(
            RealtimeCommand(
                type = "message",
                roomId = room.id,
                clientMessageId = clientMessageId,
                text = normalizedText,
                replyToMessageId = replyToMessageId,
                mentions = normalizedMentions,
            ),
        )
}
