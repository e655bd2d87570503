/*
 * Resends an existing message over the realtime channel, rebuilding the command from its room,
 * text, reply target and mentions, and returns what the send reports.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RealtimeCommand

/**
 * The clientMessageId comes from the caller, not from the message.
 */
internal suspend fun SuperchatViewModel.sendRetriedMessage(message: MessageDto, clientMessageId: String): Boolean =
    realtime.send(
        RealtimeCommand(
            type = "message",
            roomId = message.roomId,
            clientMessageId = clientMessageId,
            text = message.text,
            replyToMessageId = message.replyTo?.messageId,
            mentions = message.mentions,
        ),
    )
