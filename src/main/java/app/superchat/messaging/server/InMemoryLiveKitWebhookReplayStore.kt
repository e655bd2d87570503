/*
 * Records verified LiveKit webhook events in a bounded in-memory map keyed by eventIdDigest, so
 * that repeated deliveries can be told apart from first ones. Each claim runs under a single
 * coroutine Mutex. It validates its inputs and removes entries whose expiry has passed. It then
 * returns REPLAY for an exact match, CONFLICT when a different event has the same digest, or
 * LIMIT_REACHED when the map is full; otherwise it stores a new entry and returns FIRST.
 */
package app.superchat.messaging.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class InMemoryLiveKitWebhookReplayStore(
    private val maximumEntries: Int = 4096,
    private val nowEpochSeconds: () -> Long,
) : LiveKitWebhookReplayStore {
    private val records = mutableMapOf<String, Record>()
    private val mutex = Mutex()

    init {
        // The limit must be between 1 and 65536; any other value makes construction fail with
        // IllegalArgumentException.
        require(maximumEntries in 1..65536) { "livekit_webhook_replay_store_limit_invalid" }
    }

    override suspend fun claim(
        event: LiveKitVerifiedWebhookReplayClaim,
        retentionSeconds: Long,
    ): LiveKitWebhookReplayStoreOutcome =
        mutex.withLock {
            require(retentionSeconds in 1..86_400) { "livekit_webhook_replay_retention_invalid" }
            val now = nowEpochSeconds()
            check(now >= 0L) { "livekit_webhook_replay_clock_invalid" }
            // Drop expired claims before looking up or counting entries.
            records.entries.removeAll { (_, record) -> record.expiresAtEpochSeconds <= now }
            val existing = records[event.eventIdDigest]
            when {
                existing != null -> {
                    if (existing.event.exactlyMatches(event)) {
                        LiveKitWebhookReplayStoreOutcome.REPLAY
                    } else {
                        LiveKitWebhookReplayStoreOutcome.CONFLICT
                    }
                }
                // This runs after the purge, so expired entries free their space; with
                // maximumEntries 2 and two live digests, a third new digest is refused.
                records.size >= maximumEntries -> LiveKitWebhookReplayStoreOutcome.LIMIT_REACHED
                else -> {
                    // Saturate at Long.MAX_VALUE instead of overflowing.
                    val expiresAt =
                        if (now <= Long.MAX_VALUE - retentionSeconds) {
                            now + retentionSeconds
                        } else {
                            Long.MAX_VALUE
                        }
                    records[event.eventIdDigest] =
                        Record(
                            event = event,
                            expiresAtEpochSeconds = expiresAt,
                        )
                    LiveKitWebhookReplayStoreOutcome.FIRST
                }
            }
        }

    private class Record(
        val event: LiveKitVerifiedWebhookReplayClaim,
        val expiresAtEpochSeconds: Long,
    )
}
