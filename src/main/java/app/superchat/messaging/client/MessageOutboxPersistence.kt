/*
 * Outbox storage: loaded once on first use, saved whole after each change.
 */
package app.superchat.messaging.client

import app.superchat.messaging.domain.RealtimeCommand

interface MessageOutboxPersistence {
    suspend fun load(): List<RealtimeCommand>
    suspend fun save(commands: List<RealtimeCommand>)
}
