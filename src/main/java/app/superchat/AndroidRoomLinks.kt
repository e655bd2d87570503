/*
 * Keeps a per-room list of http(s) links taken from paged room media, each tied to its message and
 * an optional local expiry deadline. A caller first bumps the generation with
 * beginAndroidRoomLinksRequest. It then runs performAndroidRoomLinksRequest, which fetches a page
 * and, only while owns() still holds, either merges it through mergeAndroidRoomLinks or records an
 * error. androidLinksRequestIsCurrent compares session, room, selection and generation to decide
 * whether a response still applies. Expired or blocked message ids build up in expiredMessageIds,
 * so later pages cannot bring their links back.
 */
package app.superchat

import app.superchat.messaging.domain.RoomMediaPage
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException

internal fun mergeAndroidRoomLinks(
    state: AndroidRoomLinksState,
    page: RoomMediaPage,
    started: Long,
    now: Long,
    blocked: Set<String> = emptySet()
): AndroidRoomLinksState {
    val invalidated = state.expiredMessageIds + blocked
    val expiredVisibleMessages = state.entries
        .filter { it.deadline != null && it.deadline <= now }
        .map(AndroidRoomLink::messageId)
        .toSet()
    // Suppressed ids are the earlier expired ids, the caller's blocked ids and messages whose
    // deadline has passed at now. They are saved as expiredMessageIds, so suppression carries over
    // to the next merge.
    val suppressed = invalidated + expiredVisibleMessages
    val entries = state.entries
        .filterNot { it.messageId in suppressed }
        .associateBy { it.messageId to it.url }
        .toMutableMap()
    // Each message in the page replaces all of its stored entries. Old deadlines are first
    // remembered by url and the old keys removed, so a link absent from the new page disappears.
    page.messages.forEach { message ->
        val previousByUrl = entries.values
            .filter { it.messageId == message.messageId }
            .associate { it.url to it.deadline }
        entries.keys.removeIf { it.first == message.messageId }
        if (message.messageId in suppressed) return@forEach
        // Server-relative expiry turned into a local deadline, one second early.
        val deadline = message.expiresAtEpochSeconds?.let { expiresAt ->
            val serverNow = page.serverNowEpochSeconds ?: return@forEach
            if (serverNow <= 0 || expiresAt <= serverNow) return@forEach
            // Example: expiresAt 1000, serverNow 990, started 5000 gives (1000-990-1)*1000 = 9000
            // and a deadline of 14000. Expiring within one second gives 0 and skips the message.
            // Overflowing values also skip it.
            val millis = (expiresAt - serverNow - 1).takeIf { it > 0 }
                ?.takeIf { it <= Long.MAX_VALUE / 1000 }
                ?.times(1000)
                ?.takeIf { started <= Long.MAX_VALUE - it }
                ?.let { started + it }
                ?: return@forEach
            if (millis <= now) return@forEach
            millis
        }
        message.links
            .filter(::androidSafeRoomLink)
            .distinct()
            .forEach { url ->
                entries[message.messageId to url] = AndroidRoomLink(
                    messageId = message.messageId,
                    url = url,
                    deadline = previousByUrl[url]?.let { old ->
                        deadline?.coerceAtMost(old) ?: old
                    } ?: deadline
                )
            }
    }
    return state.copy(
        entries = entries.values.toList(),
        nextCursor = page.nextCursor,
        loaded = true,
        loading = false,
        error = null,
        expiredMessageIds = suppressed
    )
}

/**
 * Rejects any URI that fails to parse, lacks a non-blank host, carries user-info or uses a scheme
 * other than http/https.
 */
internal fun androidSafeRoomLink(url: String): Boolean =
    runCatching {
        val uri = URI(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val host = uri.host
        scheme in setOf("http", "https") &&
            !host.isNullOrBlank() &&
            uri.userInfo == null
    }.getOrDefault(false)

internal fun androidLinksRequestIsCurrent(
    state: AndroidRoomLinksState,
    room: String,
    generation: Long,
    selectedRoom: String?,
    sessionCurrent: Boolean
): Boolean = sessionCurrent &&
    state.roomId == room &&
    selectedRoom == room &&
    state.generation == generation

internal fun beginAndroidRoomLinksRequest(state: AndroidRoomLinksState): AndroidRoomLinksState {
    // Refuses to wrap the generation counter past Long.MAX_VALUE.
    check(state.generation < Long.MAX_VALUE)
    return state.copy(generation = state.generation + 1, loading = true, error = null)
}

internal suspend fun performAndroidRoomLinksRequest(
    state: () -> AndroidRoomLinksState,
    update: (AndroidRoomLinksState) -> Unit,
    owns: () -> Boolean,
    fetch: suspend () -> Result<RoomMediaPage>,
    started: Long,
    now: () -> Long,
    blocked: () -> Set<String>,
    status: (Throwable) -> Int?,
    errorText: (Throwable) -> String?,
    onLoaded: () -> Unit,
    onAccessDenied: () -> Unit
) {
    try {
        val result = fetch()
        // If ownership was lost during the fetch, the result is dropped, and the finally block
        // leaves state alone too.
        if (!owns()) return
        result.fold(
            onSuccess = { page ->
                update(mergeAndroidRoomLinks(state(), page, started, now(), blocked()))
                onLoaded()
            },
            onFailure = { error ->
                if (error is CancellationException) throw error
                if (status(error) in setOf(401, 403, 404)) {
                    // On 401, 403 or 404 the state is rebuilt with only the room id and a bumped
                    // generation. This clears entries and expired ids and makes any in-flight
                    // request stale.
                    onAccessDenied()
                    val denied = state()
                    check(denied.generation < Long.MAX_VALUE)
                    update(
                        AndroidRoomLinksState(
                            roomId = denied.roomId,
                            generation = denied.generation + 1,
                            loaded = true,
                            error = errorText(error)
                        )
                    )
                } else {
                    update(state().copy(loading = false, error = errorText(error)))
                }
            }
        )
    } finally {
        // Clears loading even after an exception or cancellation, but only while this request
        // still owns the state.
        if (owns()) update(state().copy(loading = false))
    }
}
