/*
 * Gates the launch of the call screen. open validates the join ticket, reserves one random handle
 * per call key under a single lock, launches, and rolls the reservation back if the launch throws.
 * The screen looks up its request by handle and releases it when done. register and markAccepted
 * pair so acceptance fires whichever happens first. close leaves a tombstone, purges that key's
 * requests and calls the closer. Launches and callbacks always run after the lock is released.
 */
package app.superchat

import android.content.Context
import android.content.Intent
import app.superchat.calls.livekit.LiveKitNamespace
import app.superchat.calls.livekit.validatedLiveKitJoinTicket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks LiveKit call requests handed to [LiveKitCallActivity], the active closers and acceptors per call,
 * and a bounded set of terminated calls that may not be opened again.
 */
internal object AndroidLiveKitCallRegistry {
    /**
     * Internal outcome of the locked reservation step, mapped to a public result once the lock is
     * released.
     */
    private enum class ReservationResult { Reserved, AlreadyOpen, Terminated }

    /**
     * Guards steps that touch several maps at once, since each concurrent map is only atomic on
     * its own.
     */
    private val lock = Any()
    private val requests = ConcurrentHashMap<String, AndroidLiveKitCallRequest>()
    private val handlesByCallKey = ConcurrentHashMap<AndroidLiveKitCallKey, String>()
    private val activeClosers = ConcurrentHashMap<AndroidLiveKitCallKey, (String) -> Unit>()
    private val activeAcceptors = ConcurrentHashMap<AndroidLiveKitCallKey, () -> Unit>()
    private val acceptedCallKeys = ConcurrentHashMap.newKeySet<AndroidLiveKitCallKey>()
    /**
     * A plain insertion-ordered map, read and written only under lock, so its first entry is
     * always the oldest tombstone.
     */
    private val terminalCallKeys = linkedMapOf<AndroidLiveKitCallKey, String>()

    /**
     * Passes only the handle string in the intent. The new-task flag lets this start from a
     * context that is not an Activity.
     */
    fun open(context: Context, request: AndroidLiveKitCallRequest): AndroidLiveKitOpenResult =
        open(request) { handle ->
            context.startActivity(
                Intent(context, LiveKitCallActivity::class.java)
                    .putExtra("app.superchat.livekit.REQUEST_HANDLE", handle)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }

    internal fun open(
        request: AndroidLiveKitCallRequest,
        launch: (String) -> Unit,
    ): AndroidLiveKitOpenResult {
        // A null result means the ticket failed validation, so nothing is reserved.
        validatedLiveKitJoinTicket(
            ticket = request.ticket,
            expectedRoomId = request.ticket.roomId,
            expectedNamespace = LiveKitNamespace.Superchat,
            nowUnixSeconds = System.currentTimeMillis() / 1_000L,
        ) ?: return AndroidLiveKitOpenResult.InvalidTicket
        val handle = UUID.randomUUID().toString()
        val callKey = request.callKey
        val reservation = synchronized(lock) {
            when {
                callKey in terminalCallKeys -> ReservationResult.Terminated
                // The first open for a key wins. Later opens get AlreadyOpen until release or
                // close drops the handle.
                handlesByCallKey.putIfAbsent(callKey, handle) != null -> ReservationResult.AlreadyOpen
                else -> {
                    requests[handle] = request
                    ReservationResult.Reserved
                }
            }
        }
        when (reservation) {
            ReservationResult.AlreadyOpen -> return AndroidLiveKitOpenResult.AlreadyOpen
            // Tombstoned calls are reported as InvalidTicket rather than with a separate result.
            ReservationResult.Terminated -> return AndroidLiveKitOpenResult.InvalidTicket
            ReservationResult.Reserved -> Unit
        }
        return runCatching {
            launch(handle)
            AndroidLiveKitOpenResult.Opened
        }.getOrElse {
            // Undo the reservation so a later attempt for the same call can open again.
            synchronized(lock) {
                // Two-argument removes undo only this attempt's entries, leaving any that a
                // concurrent close already changed.
                requests.remove(handle, request)
                handlesByCallKey.remove(callKey, handle)
            }
            AndroidLiveKitOpenResult.LaunchFailed
        }
    }

    /**
     * Returns null for a null handle or one already released or purged by close.
     */
    fun request(handle: String?): AndroidLiveKitCallRequest? =
        synchronized(lock) { handle?.let(requests::get) }

    fun release(handle: String?, request: AndroidLiveKitCallRequest) {
        synchronized(lock) {
            // The removal succeeds only if the handle still maps to this exact request.
            if (handle != null && requests.remove(handle, request)) {
                handlesByCallKey.remove(request.callKey, handle)
            }
            clearAcceptedCallWhenUnused(request.callKey)
        }
    }

    fun register(
        callKey: AndroidLiveKitCallKey,
        closer: (String) -> Unit,
        accepted: () -> Unit,
    ): AndroidLiveKitRegistrationResult {
        val acceptedBeforeRegistration = synchronized(lock) {
            // Returns early from inside the lock, so a terminated call stores no callbacks and
            // reports its close message.
            terminalCallKeys[callKey]?.let { return AndroidLiveKitRegistrationResult.AlreadyTerminated(it) }
            // Replaces any callbacks already registered for this key.
            activeClosers[callKey] = closer
            activeAcceptors[callKey] = accepted
            callKey in acceptedCallKeys
        }
        // Replays an acceptance that arrived before the screen registered.
        if (acceptedBeforeRegistration) accepted()
        return AndroidLiveKitRegistrationResult.Registered
    }

    fun unregister(
        callKey: AndroidLiveKitCallKey,
        closer: (String) -> Unit,
        accepted: () -> Unit,
    ) {
        synchronized(lock) {
            // Conditional removes keep a newer registration's callbacks if an older screen
            // unregisters late.
            activeClosers.remove(callKey, closer)
            activeAcceptors.remove(callKey, accepted)
            clearAcceptedCallWhenUnused(callKey)
        }
    }

    fun markAccepted(callKey: AndroidLiveKitCallKey) {
        val activeAcceptance = synchronized(lock) {
            // add is false when the key is already marked, so the acceptor fires at most once
            // until reset, close or release clears the mark.
            if (acceptedCallKeys.add(callKey)) activeAcceptors[callKey] else null
        }
        activeAcceptance?.invoke()
    }

    fun resetAccepted(callKey: AndroidLiveKitCallKey) {
        synchronized(lock) {
            acceptedCallKeys.remove(callKey)
        }
    }

    fun close(callKey: AndroidLiveKitCallKey, message: String) {
        val closer = synchronized(lock) {
            terminalCallKeys[callKey] = message
            // Drop the oldest tombstones once the limit is exceeded.
            while (terminalCallKeys.size > MaxTerminalTombstones) {
                val first = terminalCallKeys.entries.iterator()
                if (!first.hasNext()) break
                first.next()
                first.remove()
            }
            acceptedCallKeys.remove(callKey)
            handlesByCallKey.remove(callKey)?.let(requests::remove)
            // Sweeps any other requests that still carry this key.
            requests.entries
                .filter { it.value.callKey == callKey }
                .forEach { requests.remove(it.key, it.value) }
            // The closer is read under lock but stays registered, and it runs after the lock is
            // released.
            activeClosers[callKey]
        }
        closer?.invoke(message)
    }

    /**
     * Callers already hold the lock.
     */
    private fun clearAcceptedCallWhenUnused(callKey: AndroidLiveKitCallKey) {
        if (requests.values.none { it.callKey == callKey }) {
            acceptedCallKeys.remove(callKey)
        }
    }

    private const val MaxTerminalTombstones = 128
}
