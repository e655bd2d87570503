/*
 * Keeps a per-room list of link entries in a state flow, paging them in through the injected fetch
 * and moving entries into an expired set once their deadline passes. load starts each request
 * under a generation number and an ownership check captured at call time. The request coroutine
 * and the expiry loop both stop acting once owns reports that the room, generation or owner has
 * changed. reset and invalidateSameRoom bump the generation so that work already in flight becomes
 * stale.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RealtimeEvent
import app.superchat.messaging.domain.RoomMediaPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidRoomLinksController(
    private val scope: CoroutineScope,
    private val selectedRoom: () -> String?,
    private val captureOwnership: () -> (() -> Boolean)?,
    private val fetch: suspend (roomId: String, cursor: String?) -> Result<RoomMediaPage>,
    private val now: () -> Long,
    private val blocked: () -> Set<String>,
    private val status: (Throwable) -> Int?,
    private val errorText: (Throwable?) -> String,
) {
    /**
     * Kept so reset, event and scheduleExpiry can cancel the running fetch or expiry loop; each
     * launch overwrites the reference.
     */
    private var requestJob: Job? = null
    private var expiryJob: Job? = null

    private val mutableState = MutableStateFlow(AndroidRoomLinksState())
    val state: StateFlow<AndroidRoomLinksState> = mutableState.asStateFlow()

    fun reset(room: String? = selectedRoom()) {
        requestJob?.cancel(); expiryJob?.cancel()
        // Throws IllegalStateException rather than letting the generation counter overflow.
        check(mutableState.value.generation < Long.MAX_VALUE)
        // Every other field returns to its default, and the generation moves on, for example from
        // 4 to 5, so a request started at 4 no longer passes owns.
        mutableState.value = AndroidRoomLinksState(
            roomId = room,
            generation = mutableState.value.generation + 1L,
        )
    }

    fun event(event: RealtimeEvent) {
        handleAndroidRoomLinksEvent(
            event = event,
            selectedRoom = selectedRoom(),
            state = { state.value },
            update = { mutableState.value = it },
            cancelRequestsAndExpiry = {
                requestJob?.cancel()
                expiryJob?.cancel()
            },
        )
    }

    fun invalidateSameRoom() {
        val room = selectedRoom()
        // Expired ids survive only when the state already belongs to this room, so a refresh does
        // not bring back entries that already expired.
        val preservedTombstones =
            if (mutableState.value.roomId == room) mutableState.value.expiredMessageIds
            else emptySet()
        reset(room)
        mutableState.value = mutableState.value.copy(
            expiredMessageIds = preservedTombstones
        )
    }

    fun received(message: MessageDto) {
        androidRoomLinksEventForReceivedMessage(state.value, message)?.let(::event)
    }

    fun load(refresh: Boolean = false) {
        val room = selectedRoom() ?: return
        val owner = captureOwnership() ?: return
        // A refresh or a room switch clears entries and cursor before paging starts again.
        if (refresh || mutableState.value.roomId != room) invalidateSameRoom()
        val snapshot = mutableState.value
        // && binds tighter than ||, so this skips while a request is loading, or once loading is
        // done and no next cursor remains.
        if (snapshot.loading || snapshot.loaded && snapshot.nextCursor == null) return
        val localNow = now()
        val loading = beginAndroidRoomLinksRequest(snapshot)
        mutableState.value = loading
        // Expiry is tied to the loading state's generation, so a later reset stops it.
        scheduleExpiry(room, loading, owner)
        requestJob = scope.launch {
            performAndroidRoomLinksRequest(
                state = { state.value },
                update = { mutableState.value = it },
                owns = { owns(room, loading, owner) },
                fetch = { fetch(room, snapshot.nextCursor) },
                started = localNow,
                now = now,
                blocked = blocked,
                status = status,
                errorText = errorText,
                onLoaded = { scheduleExpiry(room, loading, owner) },
                onAccessDenied = { expiryJob?.cancel() },
            )
        }
    }

    private fun owns(
        room: String,
        request: AndroidRoomLinksState,
        ownerCurrent: () -> Boolean,
    ): Boolean = androidLinksRequestIsCurrent(
        state.value,
        room,
        request.generation,
        selectedRoom(),
        ownerCurrent(),
    )

    private fun scheduleExpiry(
        room: String,
        request: AndroidRoomLinksState,
        ownerCurrent: () -> Boolean,
    ) {
        expiryJob?.cancel()
        expiryJob = scope.launch {
            // Returns when no entry has a deadline and rechecks ownership after every sweep.
            while (owns(room, request, ownerCurrent)) {
                val nextDeadline = state.value.entries
                    .mapNotNull { it.deadline }
                    .minOrNull() ?: return@launch
                // At least 1 ms, so a deadline already past (deadline 1000, now 1200) gives a 1 ms
                // wait and never a zero delay.
                delay((nextDeadline - now()).coerceAtLeast(1))
                if (!owns(room, request, ownerCurrent)) return@launch
                // Move entries past their deadline into the expired set, retrying on concurrent updates.
                while (true) {
                    val snapshot = mutableState.value
                    val expired = snapshot.entries
                        .filter { entry -> entry.deadline.let { it != null && it <= now() } }
                        .map { it.messageId }
                        .toSet()
                    val alive = snapshot.entries.filterNot { it.messageId in expired }
                    // compareAndSet fails if another writer replaced the state since the snapshot;
                    // the loop then recomputes from the fresh value.
                    if (mutableState.compareAndSet(
                            snapshot,
                            snapshot.copy(
                                entries = alive,
                                expiredMessageIds = snapshot.expiredMessageIds + expired,
                            ),
                        )
                    ) {
                        break
                    }
                }
            }
        }
    }
}
