/*
 * Keeps reconciliation receipts in a mutex-guarded map keyed by aggregate key digest, holding each
 * as codec-encoded text plus a version counter. Reads decode the stored text, drop expired entries
 * lazily and return the receipt with its version. Writes check the candidate with a codec round
 * trip and timing rules, purge expired entries, then apply compare-and-set rules. A new key needs
 * a null expected version, and an existing key needs a matching version and a revision that does
 * not move backwards. Batched purging removes up to a limit of expired entries, and a disabled
 * config short-circuits read, compareAndSet and purgeExpired.
 */
package app.superchat.messaging.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InMemoryExternalUsageReconciliationReceiptStore(
    private val config: ExternalUsageReconciliationReceiptStoreConfig =
        ExternalUsageReconciliationReceiptStoreConfig(),
) : ExternalUsageReconciliationReceiptStore {
    /**
     * Guards every access to entries, test hooks included, and is held for the whole decision, so
     * a check and the write that follows it cannot interleave with another call.
     */
    private val mutex = Mutex()
    /**
     * Insertion-ordered, so a limited purge removes the earliest-inserted expired keys first;
     * overwriting an existing key keeps its original position.
     */
    private val entries = LinkedHashMap<String, Entry>()

    override suspend fun read(
        key: ExternalUsageReconciliationReceiptKey,
        nowEpochSeconds: Long,
    ): ExternalUsageReceiptReadDecision = mutex.withLock {
        if (!config.enabled) return ExternalUsageReceiptReadDecision.Disabled
        if (nowEpochSeconds < 0) return readDenied(ExternalUsageReceiptReadDenyReason.INVALID_REQUEST)
        val entry = entries[key.digest] ?: return ExternalUsageReceiptReadDecision.Missing
        // An undecodable entry is reported as CORRUPT but stays in the map.
        val receipt = decode(entry) ?: return readDenied(ExternalUsageReceiptReadDenyReason.CORRUPT)
        // Expiry is inclusive: a receipt expiring at 100 is already missing when now is 100.
        if (receipt.expiresAtEpochSeconds <= nowEpochSeconds) {
            entries.remove(key.digest)
            return ExternalUsageReceiptReadDecision.Missing
        }
        ExternalUsageReceiptReadDecision.Found(
            receipt = receipt,
            version = ExternalUsageReconciliationReceiptVersion.fromStorage(entry.version),
        )
    }

    override suspend fun compareAndSet(
        candidate: StoredExternalUsageReconciliationReceipt,
        expectedVersion: ExternalUsageReconciliationReceiptVersion?,
        nowEpochSeconds: Long,
    ): ExternalUsageReceiptWriteDecision = mutex.withLock {
        if (!config.enabled) return ExternalUsageReceiptWriteDecision.Disabled
        // Round-trip through the codec so only receipts it accepts get stored.
        val validCandidate =
            (
                ExternalUsageReconciliationReceiptCodec
                    .decode(ExternalUsageReconciliationReceiptCodec.encode(candidate)) as?
                    ExternalUsageReceiptDecodeDecision.Ready
                )?.receipt
                ?: return writeDenied(ExternalUsageReceiptWriteDenyReason.INVALID_REQUEST)
        // Retention must match exactly: with retentionSeconds 3600 and acceptedAt 1000, only
        // expiresAt 4600 passes, and now must lie in [1000, 4600).
        if (
            nowEpochSeconds < 0 ||
            validCandidate.acceptedAtEpochSeconds > nowEpochSeconds ||
            validCandidate.expiresAtEpochSeconds <= nowEpochSeconds ||
            validCandidate.expiresAtEpochSeconds - validCandidate.acceptedAtEpochSeconds !=
            config.retentionSeconds
        ) {
            return writeDenied(ExternalUsageReceiptWriteDenyReason.INVALID_REQUEST)
        }
        // Purging first makes an expired receipt under the same key count as absent, so the write
        // becomes a fresh insert; one undecodable entry anywhere blocks all writes.
        if (!purgeExpiredInternal(nowEpochSeconds)) {
            return writeDenied(ExternalUsageReceiptWriteDenyReason.CORRUPT)
        }
        val current = entries[validCandidate.aggregateKeyDigest]
        if (current == null) {
            // Expecting a version for an absent or already-expired key fails the compare-and-set.
            if (expectedVersion != null) return writeDenied(ExternalUsageReceiptWriteDenyReason.CAS_CONFLICT)
            // Capacity is checked only for new keys and after the purge; overwrites never grow the
            // map.
            if (entries.size >= config.maximumEntries) {
                return writeDenied(ExternalUsageReceiptWriteDenyReason.CAPACITY_EXCEEDED)
            }
            entries[validCandidate.aggregateKeyDigest] = Entry(
                encoded = ExternalUsageReconciliationReceiptCodec.encode(validCandidate),
                version = INITIAL_VERSION,
            )
            return writeAccepted(validCandidate, INITIAL_VERSION, ExternalUsageReceiptWriteOutcome.APPLIED)
        }
        val currentReceipt = decode(current) ?: return writeDenied(ExternalUsageReceiptWriteDenyReason.CORRUPT)
        // At equal revisions, the same provider digest is treated as a retry and a different one
        // is refused as CONFLICTING_REPLAY.
        if (validCandidate.aggregateRevision == currentReceipt.aggregateRevision) {
            return if (
                validCandidate.providerAggregateDigest ==
                currentReceipt.providerAggregateDigest
            ) {
                // While the stored receipt has no ledger snapshot digest, a same-revision write
                // may still replace it if it is not older and the version matches. Once a digest
                // is stored, the stored receipt is returned without a version check or bump.
                if (currentReceipt.ledgerSnapshotDigest == null) {
                    if (validCandidate.acceptedAtEpochSeconds < currentReceipt.acceptedAtEpochSeconds) {
                        return writeDenied(ExternalUsageReceiptWriteDenyReason.ROLLBACK_DENIED)
                    }
                    if (expectedVersion?.value != current.version) {
                        return writeDenied(ExternalUsageReceiptWriteDenyReason.CAS_CONFLICT)
                    }
                    overwrite(validCandidate, current, ExternalUsageReceiptWriteOutcome.APPLIED)
                } else {
                    writeAccepted(currentReceipt, current.version, ExternalUsageReceiptWriteOutcome.REPLAYED)
                }
            } else {
                writeDenied(ExternalUsageReceiptWriteDenyReason.CONFLICTING_REPLAY)
            }
        }
        // For a new revision, neither revision nor acceptance time may go backwards; stored
        // revision 5 accepted at 200 rejects revision 6 accepted at 150.
        if (
            validCandidate.aggregateRevision < currentReceipt.aggregateRevision ||
            validCandidate.acceptedAtEpochSeconds < currentReceipt.acceptedAtEpochSeconds
        ) {
            return writeDenied(ExternalUsageReceiptWriteDenyReason.ROLLBACK_DENIED)
        }
        // A null expectedVersion never matches here, because stored versions start at 1.
        if (expectedVersion?.value != current.version) {
            return writeDenied(ExternalUsageReceiptWriteDenyReason.CAS_CONFLICT)
        }
        overwrite(validCandidate, current, ExternalUsageReceiptWriteOutcome.APPLIED)
    }

    override suspend fun purgeExpired(
        nowEpochSeconds: Long,
        limit: Int,
    ): ExternalUsageReceiptPurgeDecision = mutex.withLock {
        if (!config.enabled) return ExternalUsageReceiptPurgeDecision.Disabled
        if (
            nowEpochSeconds < 0 ||
            limit !in 1..MaximumReceiptPurgeBatch
        ) {
            return purgeDenied(ExternalUsageReceiptPurgeDenyReason.INVALID_REQUEST)
        }
        // Every entry is decoded before anything is removed, so one corrupt entry denies the whole
        // purge and leaves the map untouched.
        val parsed = entries.mapValues { (_, entry) ->
            decode(entry) ?: return purgeDenied(ExternalUsageReceiptPurgeDenyReason.CORRUPT)
        }
        val expired = parsed.filterValues { it.expiresAtEpochSeconds <= nowEpochSeconds }.keys.take(limit)
        expired.forEach { entries.remove(it) }
        ExternalUsageReceiptPurgeDecision.Completed(
            if (parsed.count { (_, receipt) -> receipt.expiresAtEpochSeconds <= nowEpochSeconds } > limit) {
                ExternalUsageReceiptPurgeOutcome.LIMIT_REACHED
            } else {
                ExternalUsageReceiptPurgeOutcome.COMPLETED
            },
        )
    }

    /**
     * Swaps only the encoded text of an existing entry and keeps its version, so decode failures
     * can be exercised; an absent key stays absent.
     */
    internal suspend fun corruptForTest(
        key: ExternalUsageReconciliationReceiptKey,
        encoded: String,
    ): Unit = mutex.withLock {
        entries[key.digest]?.let { entries[key.digest] = it.copy(encoded = encoded) }
    }

    internal suspend fun entryCount(): Int = mutex.withLock { entries.size }

    /**
     * Unbounded purge used by writes; it returns false on the first undecodable entry, before
     * anything is removed.
     */
    private fun purgeExpiredInternal(nowEpochSeconds: Long): Boolean {
        val parsed = entries.mapValues { (_, entry) -> decode(entry) ?: return false }
        parsed
            .filterValues { it.expiresAtEpochSeconds <= nowEpochSeconds }
            .keys
            .forEach { entries.remove(it) }
        return true
    }

    /**
     * Any codec outcome other than Ready becomes null, which callers report as CORRUPT.
     */
    private fun decode(entry: Entry): StoredExternalUsageReconciliationReceipt? =
        (
            ExternalUsageReconciliationReceiptCodec.decode(entry.encoded) as?
                ExternalUsageReceiptDecodeDecision.Ready
            )?.receipt

    private fun readDenied(reason: ExternalUsageReceiptReadDenyReason) =
        ExternalUsageReceiptReadDecision.Denied(reason)

    private fun writeDenied(reason: ExternalUsageReceiptWriteDenyReason) =
        ExternalUsageReceiptWriteDecision.Denied(reason)

    private fun writeAccepted(
        receipt: StoredExternalUsageReconciliationReceipt,
        version: Long,
        outcome: ExternalUsageReceiptWriteOutcome,
    ) = ExternalUsageReceiptWriteDecision.Accepted(
        outcome = outcome,
        receipt = receipt,
        version = ExternalUsageReconciliationReceiptVersion.fromStorage(version),
    )

    private fun overwrite(
        receipt: StoredExternalUsageReconciliationReceipt,
        current: Entry,
        outcome: ExternalUsageReceiptWriteOutcome,
    ): ExternalUsageReceiptWriteDecision {
        // Incrementing Long.MAX_VALUE would overflow, so the write is refused and the entry left
        // unchanged.
        if (current.version == Long.MAX_VALUE) {
            return writeDenied(ExternalUsageReceiptWriteDenyReason.VERSION_EXHAUSTED)
        }
        val nextVersion = current.version + 1L
        entries[receipt.aggregateKeyDigest] = Entry(
            encoded = ExternalUsageReconciliationReceiptCodec.encode(receipt),
            version = nextVersion,
        )
        return writeAccepted(receipt, nextVersion, outcome)
    }

    private fun purgeDenied(reason: ExternalUsageReceiptPurgeDenyReason) =
        ExternalUsageReceiptPurgeDecision.Denied(reason)

    /**
     * Keeps the encoded text rather than the receipt object, so every read and purge goes back
     * through the codec.
     */
    private data class Entry(
        val encoded: String,
        val version: Long,
    )

    private companion object {
        const val INITIAL_VERSION = 1L
    }
}
