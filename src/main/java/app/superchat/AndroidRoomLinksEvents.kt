/*
 * Applies realtime message events to the selected room's links state. An expiry removes that
 * message's links in place. An update or deletion cancels pending work and discards the whole
 * state under a new generation, so links must be reloaded; deleted ids are remembered in
 * expiredMessageIds. Received messages are first translated into these events.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RealtimeEvent

internal fun handleAndroidRoomLinksEvent(
    event: RealtimeEvent,
    selectedRoom: String?,
    state: () -> AndroidRoomLinksState,
    update: (AndroidRoomLinksState) -> Unit,
    cancelRequestsAndExpiry: () -> Unit
): Boolean {
    val current = state()
    // The event must match both the selected room and the room the state belongs to; otherwise
    // nothing changes.
    if (event.roomId != selectedRoom || current.roomId != event.roomId) return false
    val messageId = event.messageId ?: event.message?.id
    return when (event.type) {
        "message_expired" -> {
            if (messageId == null) return false
            update(
                current.copy(
                    entries = current.entries.filterNot { it.messageId == messageId },
                    expiredMessageIds = current.expiredMessageIds + messageId
                )
            )
            true
        }
        "message_updated", "message_deleted" -> {
            check(current.generation < Long.MAX_VALUE)
            cancelRequestsAndExpiry()
            update(
                AndroidRoomLinksState(
                    roomId = current.roomId,
                    generation = current.generation + 1,
                    expiredMessageIds = current.expiredMessageIds + (messageId?.takeIf { event.type == "message_deleted" }?.let(::setOf) ?: emptySet())
                )
            )
            true
        }
        else -> false
    }
}

internal fun androidRoomLinksEventForReceivedMessage(
    state: AndroidRoomLinksState,
    message: MessageDto
): RealtimeEvent? {
    if (state.roomId != message.roomId) return null
    // Deletion is checked before expiry. A message with neither, whose id has no stored links,
    // yields no event, since resetting for it would change nothing.
    val type = when {
        message.deletedAt != null -> "message_deleted"
        message.expiredAtEpochSeconds != null -> "message_expired"
        state.entries.none { it.messageId == message.id } -> return null
        else -> "message_updated"
    }
    return RealtimeEvent(
        type = type,
        roomId = message.roomId,
        messageId = message.id
    )
}
