/*
 * Keeps usage ledger events in memory behind one coroutine mutex and deduplicates appends by
 * replay key. Subtract corrections are accepted only against a stored add event from the same
 * source that is not itself a correction and shares its correction scope. A running total per
 * target keeps corrections from exceeding the original quantity. Rollup and reconcile copy the
 * matching events under the lock, then hand that list to the rollup policy.
 */
package app.superchat.messaging.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InMemoryUsageLedgerRepository(
    private val rollupPolicy: UsageLedgerRollupPolicy = UsageLedgerRollupPolicy(),
) : UsageLedgerRepository {
    private val mutex = Mutex()
    /**
     * Insertion-ordered, so snapshots list events in the order they were accepted; append never
     * overwrites a stored key.
     */
    private val eventsByReplayKey = linkedMapOf<UsageReplayKey, UsageLedgerEvent>()
    /**
     * Subtracted quantity already applied to each original add event, keyed by that event's replay
     * key.
     */
    private val correctionsByTarget = mutableMapOf<UsageReplayKey, Long>()

    override suspend fun append(event: UsageLedgerEvent): UsageLedgerAppendResult {
        return mutex.withLock {
            val key = event.replayKey()
            // A retry with an identical payload returns the stored event as replayed; a differing
            // payload under the same key is denied, and neither map changes.
            eventsByReplayKey[key]?.let { existing ->
                return if (existing.samePayloadAs(event)) {
                    accepted(UsageLedgerAppendOutcome.REPLAYED, existing)
                } else {
                    denied(UsageLedgerAppendDenyReason.CONFLICTING_REPLAY)
                }
            }

            val correctionTarget = event.correctsSourceEventId?.let { UsageReplayKey(event.source, it) }
            when (event.adjustment) {
                UsageAdjustment.ADD -> Unit
                UsageAdjustment.SUBTRACT -> {
                    if (correctionTarget == null) return denied(UsageLedgerAppendDenyReason.CORRECTION_TARGET_MISSING)
                    val original = eventsByReplayKey[correctionTarget]
                        ?: return denied(UsageLedgerAppendDenyReason.CORRECTION_TARGET_MISSING)
                    if (original.adjustment != UsageAdjustment.ADD || original.correctsSourceEventId != null) {
                        return denied(UsageLedgerAppendDenyReason.CORRECTION_TARGET_INVALID)
                    }
                    if (!original.sameCorrectionScopeAs(event)) {
                        return denied(UsageLedgerAppendDenyReason.CORRECTION_SCOPE_MISMATCH)
                    }
                    // Example: original quantity 10, then corrections of 6 and 4 both pass,
                    // leaving 0, so any further positive correction is denied.
                    val alreadyCorrected = correctionsByTarget[correctionTarget] ?: 0L
                    val remaining = original.quantity - alreadyCorrected
                    if (event.quantity > remaining) {
                        return denied(UsageLedgerAppendDenyReason.CORRECTION_EXCEEDS_ORIGINAL)
                    }
                    correctionsByTarget[correctionTarget] = alreadyCorrected + event.quantity
                }
            }

            eventsByReplayKey[key] = event
            return accepted(UsageLedgerAppendOutcome.APPENDED, event)
        }
    }

    override suspend fun rollup(query: UsageLedgerAggregateQuery): UsageRollupDecision {
        return rollupPolicy.project(aggregateSnapshot(query))
    }

    override suspend fun reconcile(
        query: UsageLedgerAggregateQuery,
        authoritativeSourceQuantity: Long,
    ): UsageReconciliationDecision {
        return rollupPolicy.reconcile(aggregateSnapshot(query), authoritativeSourceQuantity)
    }

    internal suspend fun eventCount(): Int = mutex.withLock { eventsByReplayKey.size }

    /**
     * Copies the matching events while holding the lock, so the policy works on a fixed list while
     * later appends continue.
     */
    private suspend fun aggregateSnapshot(query: UsageLedgerAggregateQuery): List<UsageLedgerEvent> = mutex.withLock {
        eventsByReplayKey.values.filter { query.matches(it) }
    }

    private fun accepted(outcome: UsageLedgerAppendOutcome, event: UsageLedgerEvent): UsageLedgerAppendResult.Accepted {
        return UsageLedgerAppendResult.Accepted(outcome, event)
    }

    private fun denied(reason: UsageLedgerAppendDenyReason): UsageLedgerAppendResult.Denied {
        return UsageLedgerAppendResult.Denied(reason)
    }
}
