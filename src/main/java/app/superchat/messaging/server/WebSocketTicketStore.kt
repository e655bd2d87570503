/*
 * Issues short-lived, single-use tickets that each map to a MessagingIdentity, and redeems each
 * ticket at most once. issue and consume both run under one Mutex that guards the entries map. The
 * clock and the ticket generator are injected, so expiry and ticket values follow whatever the
 * caller supplies.
 */
package app.superchat.messaging.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

open class WebSocketTicketStore(
    private val nowEpochSeconds: () -> Long,
    private val nextTicket: () -> String,
    private val ttlSeconds: Long = 30,
) {
    private val mutex = Mutex()
    private val entries = mutableMapOf<String, Entry>()

    init {
        // The TTL must be between 5 and 60 seconds; any other value fails construction with
        // IllegalArgumentException.
        require(ttlSeconds in 5..60) { "messaging_ticket_ttl_invalid" }
    }

    open suspend fun issue(identity: MessagingIdentity): IssuedWebSocketTicket = mutex.withLock {
        val now = nowEpochSeconds()
        // Expired entries are dropped here so unconsumed tickets do not accumulate.
        entries.values.removeAll { it.expiresAtEpochSeconds <= now }
        val ticket = nextTicket()
        // The generator's output must be exactly 43 letters, digits, underscores or hyphens, and
        // must not match a live ticket; otherwise issue throws.
        require(ticket matches TicketPattern) { "messaging_ticket_invalid" }
        require(ticket !in entries) { "messaging_ticket_collision" }
        // For example, now=1000 with ttl 30 gives an expiry of 1030, and at 1030 the ticket
        // already counts as expired because both checks use <=.
        val expiresAt = now + ttlSeconds
        entries[ticket] = Entry(identity, expiresAt)
        IssuedWebSocketTicket(ticket, expiresAt)
    }

    open suspend fun consume(ticket: String): MessagingIdentity? = mutex.withLock {
        // The ticket is removed before the expiry check, so an expired ticket is purged here too
        // and a second consume always returns null.
        val entry = entries.remove(ticket) ?: return null
        if (entry.expiresAtEpochSeconds <= nowEpochSeconds()) {
            return null
        }
        entry.identity
    }

    private data class Entry(
        val identity: MessagingIdentity,
        val expiresAtEpochSeconds: Long,
    )

    private companion object {
        val TicketPattern = Regex("^[A-Za-z0-9_-]{43}$")
    }
}
