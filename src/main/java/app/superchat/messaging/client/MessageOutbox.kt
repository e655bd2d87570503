/*
 * Keeps a bounded, insertion-ordered queue of outgoing commands keyed by client message id, saving
 * the whole queue to optional persistence after each change. Every public call holds the mutex and
 * first loads persisted commands once. A successful enqueue signals a conflated channel, so a
 * sender waiting in nextSignaledSnapshot wakes and reads the full queue, while acknowledge drops a
 * command by id.
 */
package app.superchat.messaging.client

import app.superchat.messaging.domain.RealtimeCommand
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MessageOutbox(
    private val limit: Int,
    private val persistence: MessageOutboxPersistence? = null,
) {
    init {
        require(limit > 0) { "messaging_outbox_limit_must_be_positive" }
    }

    private val mutex = Mutex()
    private val wakeups = Channel<Unit>(Channel.CONFLATED)
    private var loaded = false
    private val pending = LinkedHashMap<String, RealtimeCommand>()

    suspend fun enqueue(command: RealtimeCommand): Boolean {
        val id = command.clientMessageId ?: return false
        if (id.isBlank()) return false
        var accepted = false
        mutex.withLock {
            ensureLoadedLocked()
            // A duplicate id counts as accepted, without replacing the stored command or saving
            // again.
            if (pending.containsKey(id)) {
                accepted = true
            } else if (pending.size >= limit) {
                accepted = false
            } else {
                pending[id] = command
                // If saving fails, the entry is removed again before rethrowing, so memory matches
                // the last successful save.
                try {
                    persistLocked()
                } catch (throwable: Throwable) {
                    pending.remove(id)
                    throw throwable
                }
                accepted = true
            }
        }
        if (accepted) {
            // Conflated channel: several enqueues before one receive collapse into a single
            // wakeup.
            check(wakeups.trySend(Unit).isSuccess) { "messaging_outbox_wakeup_closed" }
        }
        return accepted
    }

    suspend fun acknowledge(clientMessageId: String) {
        mutex.withLock {
            ensureLoadedLocked()
            val removed = pending.remove(clientMessageId) ?: return
            try {
                persistLocked()
            } catch (throwable: Throwable) {
                // Restores the entry after a failed save; it rejoins at the end of the insertion
                // order.
                pending[clientMessageId] = removed
                throw throwable
            }
        }
    }

    suspend fun snapshot(): List<RealtimeCommand> =
        mutex.withLock {
            ensureLoadedLocked()
            pending.values.toList()
        }

    suspend fun nextSignaledSnapshot(): List<RealtimeCommand> {
        wakeups.receive()
        return snapshot()
    }

    suspend fun pendingCount(): Int =
        mutex.withLock {
            ensureLoadedLocked()
            pending.size
        }

    private suspend fun ensureLoadedLocked() {
        if (loaded) return
        val loadedCommands = persistence?.load().orEmpty()
        loadedCommands
            .asSequence()
            .filter { it.type == "message" && !it.clientMessageId.isNullOrBlank() }
            .take(limit)
            .forEach { command ->
                pending.putIfAbsent(checkNotNull(command.clientMessageId), command)
            }
        loaded = true
    }

    private suspend fun persistLocked() {
        persistence?.save(pending.values.toList())
    }
}
