/*
 * Merges a fetched media page into room media state keyed by attachment id. It converts server
 * expiry times into deadlines on the local elapsed clock and drops blocked, expired or
 * unconvertible messages. One diff helper finds ids whose entry vanished or whose deadline moved
 * earlier. Another finds ids the page returned again. A request check lets results apply only
 * while room, generation, selection and session all still match.
 */
package app.superchat

import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.RoomMediaMessageDto
import app.superchat.messaging.domain.RoomMediaPage

internal fun mergeAndroidRoomMedia(
    state: AndroidRoomMediaState,
    page: RoomMediaPage,
    requestStartedElapsedMillis: Long,
    nowElapsedMillis: Long,
    blockedMessageIds: Set<String> = emptySet(),
): AndroidRoomMediaState {
    // Insertion order keeps prior entries first, and re-putting an existing key keeps its
    // position.
    val merged = linkedMapOf<String, AndroidRoomMediaEntry>()
    state.entries
        .filterNot { it.messageId in blockedMessageIds }
        .filter { it.deadlineElapsedMillis == null || it.deadlineElapsedMillis > nowElapsedMillis }
        .forEach { merged[it.attachment.id] = it }
    page.messages.filterNot { it.messageId in blockedMessageIds }.forEach { message ->
        val previousByAttachmentId = merged.values
            .filter { it.messageId == message.messageId }
            .associateBy { it.attachment.id }
        val returnedAttachmentIds = message.attachments.map { it.id }.toSet()
        // A returned message is authoritative for its own attachments, so earlier ones it no
        // longer lists are removed.
        previousByAttachmentId.keys
            .filterNot { it in returnedAttachmentIds }
            .forEach(merged::remove)
        val expiresAt = message.expiresAtEpochSeconds
        val messageDeadline = if (expiresAt != null) {
            // A missing or non-positive server clock leaves the expiry uncomputable, so the
            // message's earlier entries are dropped instead of being kept without a deadline.
            val serverNow = page.serverNowEpochSeconds?.takeIf { it > 0 }
                ?: run {
                    denyMessage(previousByAttachmentId, merged)
                    return@forEach
                }
            if (expiresAt <= serverNow) {
                denyMessage(previousByAttachmentId, merged)
                return@forEach
            }
            // One second is subtracted to err early, and anchoring on the request start also errs
            // early. For example, expiresAt 100 and serverNow 90 give 9 s, so the deadline is
            // request start plus 9000 ms.
            val remainingSeconds = expiresAt - serverNow - 1
            // A remainder of zero (expiry one second ahead) is denied, as is one whose conversion
            // to millis would overflow.
            if (remainingSeconds <= 0L ||
                remainingSeconds > Long.MAX_VALUE / 1000L
            ) {
                denyMessage(previousByAttachmentId, merged)
                return@forEach
            }
            val remainingMillis = remainingSeconds * 1_000L
            // Guards the addition below against Long overflow.
            if (requestStartedElapsedMillis > Long.MAX_VALUE - remainingMillis) {
                denyMessage(previousByAttachmentId, merged)
                return@forEach
            }
            requestStartedElapsedMillis + remainingMillis
        } else {
            null
        }
        // Catches deadlines already passed by the time the response is processed.
        if (messageDeadline != null && messageDeadline <= nowElapsedMillis) {
            denyMessage(previousByAttachmentId, merged)
            return@forEach
        }
        message.attachments.forEach { attachment ->
            val previousDeadline = previousByAttachmentId[attachment.id]?.deadlineElapsedMillis
            // A deadline only tightens: an existing one survives a message without expiry, and two
            // deadlines resolve to the earlier.
            val deadline = when {
                previousDeadline != null && messageDeadline != null ->
                    minOf(previousDeadline, messageDeadline)
                previousDeadline != null -> previousDeadline
                else -> messageDeadline
            }
            merged[attachment.id] = AndroidRoomMediaEntry(
                messageId = message.messageId,
                attachment = attachment,
                deadlineElapsedMillis = deadline,
            )
        }
    }
    return state.copy(
        entries = merged.values.toList(),
        nextCursor = page.nextCursor,
        loaded = true,
        loading = false,
        error = null,
    )
}

/**
 * Removes every entry the message had before, so a denied message contributes nothing.
 */
private fun denyMessage(
    messageMap: Map<String, AndroidRoomMediaEntry>,
    merged: MutableMap<String, AndroidRoomMediaEntry>,
) {
    messageMap.keys.forEach(merged::remove)
}

internal fun androidMediaInvalidatedGrants(
    previous: AndroidRoomMediaState,
    current: AndroidRoomMediaState,
): Set<String> {
    val currentById = current.entries.associateBy { it.attachment.id }
    return previous.entries.filter { previousEntry ->
        val currentEntry = currentById[previousEntry.attachment.id]
        // An id is invalidated when it disappeared or its deadline tightened, meaning it went from
        // none to some or moved earlier.
        currentEntry == null ||
            (
                currentEntry.deadlineElapsedMillis != null &&
                    (
                        previousEntry.deadlineElapsedMillis == null ||
                            currentEntry.deadlineElapsedMillis <
                                previousEntry.deadlineElapsedMillis
                    )
            )
    }.map { it.attachment.id }.toSet()
}

internal fun androidMediaReauthorizedIds(
    page: RoomMediaPage,
    merged: AndroidRoomMediaState,
): Set<String> {
    // Only ids that the page returned and that survived the merge count as reauthorized.
    val returned = page.messages.flatMap(RoomMediaMessageDto::attachments)
        .mapTo(mutableSetOf(), AttachmentDto::id)
    return merged.entries.mapNotNull { entry ->
        entry.attachment.id.takeIf(returned::contains)
    }.toSet()
}

/** A request owns its room, generation, active selection, and one session. */
internal fun androidMediaRequestIsCurrent(
    state: AndroidRoomMediaState,
    roomId: String,
    generation: Long,
    selectedRoomId: String?,
    sessionCurrent: Boolean,
): Boolean = sessionCurrent &&
    state.roomId == roomId &&
    selectedRoomId == roomId &&
    state.generation == generation
