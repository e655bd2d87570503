/*
 * Folds a batch of usage ledger events for one aggregate into a single quantity, and compares that
 * quantity with a source total. project rejects empty or mixed batches and collapses replays that
 * share a source and source event id. It then applies each subtraction to the addition it names,
 * and either takes the latest snapshot or sums what remains. A broken rule returns Denied at once,
 * with no partial result. reconcile runs project and grades its quantity against the given total.
 */
package app.superchat.messaging.server

class UsageLedgerRollupPolicy {

    fun project(events: List<UsageLedgerEvent>): UsageRollupDecision {
        if (events.isEmpty()) return denied(UsageRollupDenyReason.EMPTY_INPUT)
        val first = events.first()
        if (events.any { !it.sameAggregateAs(first) }) {
            return denied(UsageRollupDenyReason.MIXED_AGGREGATE)
        }

        // Keyed by source and source event id, keeping the first copy. A later copy with the same
        // payload is dropped as a replay, while a differing one stops the whole projection. The
        // map's size becomes distinctEventCount.
        val canonicalEvents = linkedMapOf<UsageRollupReplayKey, UsageLedgerEvent>()
        events.forEach { event ->
            val key = UsageRollupReplayKey(event.source, event.sourceEventId)
            val existing = canonicalEvents[key]
            if (existing == null) {
                canonicalEvents[key] = event
            } else if (!existing.samePayloadAs(event)) {
                return denied(UsageRollupDenyReason.CONFLICTING_REPLAY)
            }
        }

        // Every addition is registered before any subtraction is applied, so a correction may come
        // before its target in the input. Each entry carries a running total of what has been
        // subtracted from it.
        val additions = linkedMapOf<UsageRollupReplayKey, UsageRollupOriginal>()
        canonicalEvents.values
            .filter { it.adjustment == UsageAdjustment.ADD }
            .forEach { event ->
                additions[UsageRollupReplayKey(event.source, event.sourceEventId)] = UsageRollupOriginal(event)
            }
        canonicalEvents.values
            .filter { it.adjustment == UsageAdjustment.SUBTRACT }
            .forEach { correction ->
                val targetId = correction.correctsSourceEventId
                    ?: return denied(UsageRollupDenyReason.CORRECTION_TARGET_MISSING)
                val original = additions[UsageRollupReplayKey(correction.source, targetId)]
                    ?: return denied(UsageRollupDenyReason.CORRECTION_TARGET_MISSING)
                if (!original.event.sameCorrectionScopeAs(correction)) {
                    return denied(UsageRollupDenyReason.CORRECTION_TARGET_INVALID)
                }
                // Several corrections may hit one addition: with quantity 10 and 4 already
                // corrected, remaining is 6, so a correction of 7 is denied.
                val remaining = original.event.quantity - original.correctedQuantity
                if (correction.quantity > remaining) {
                    return denied(UsageRollupDenyReason.CORRECTION_EXCEEDS_ORIGINAL)
                }
                original.correctedQuantity += correction.quantity
            }

        // Snapshots take the latest observed addition; other kinds sum all remaining quantities.
        val quantity = if (first.kind.isSnapshot()) {
            // Picks the latest addition by observation time, with ties going to the larger source
            // event id. For example, quantity 5 at time 100 and quantity 7 at time 200 with 2
            // corrected gives 5. No addition at all is denied.
            val authoritative = additions.values.maxWithOrNull(
                compareBy<UsageRollupOriginal>({ it.event.observedAtEpochSeconds }, { it.event.sourceEventId }),
            ) ?: return denied(UsageRollupDenyReason.CORRECTION_TARGET_INVALID)
            authoritative.event.quantity - authoritative.correctedQuantity
        } else {
            additions.values.fold(0L) { total, original ->
                val remaining = original.event.quantity - original.correctedQuantity
                // Checked before adding, so the sum never wraps past Long.MAX_VALUE.
                if (remaining > Long.MAX_VALUE - total) {
                    return denied(UsageRollupDenyReason.QUANTITY_OVERFLOW)
                }
                total + remaining
            }
        }
        return UsageRollupDecision.Ready(
            quantity = quantity,
            distinctEventCount = canonicalEvents.size,
            snapshotVersion = UsageLedgerSnapshotVersion.fromCanonicalEvents(canonicalEvents.values.toList()),
        )
    }

    fun reconcile(
        events: List<UsageLedgerEvent>,
        authoritativeSourceQuantity: Long,
    ): UsageReconciliationDecision {
        // A negative total is denied before any event is projected.
        if (authoritativeSourceQuantity < 0L) {
            return UsageReconciliationDecision.Denied(UsageRollupDenyReason.SOURCE_TOTAL_INVALID)
        }
        val rollup = when (val decision = project(events)) {
            is UsageRollupDecision.Denied ->
                return UsageReconciliationDecision.Denied(decision.reason)

            is UsageRollupDecision.Ready -> decision
        }
        val outcome = when {
            rollup.quantity == authoritativeSourceQuantity ->
                UsageReconciliationOutcome.MATCHED

            rollup.quantity < authoritativeSourceQuantity ->
                UsageReconciliationOutcome.LEDGER_BELOW_SOURCE

            else -> UsageReconciliationOutcome.LEDGER_ABOVE_SOURCE
        }
        return UsageReconciliationDecision.Compared(
            outcome = outcome,
            ledgerQuantity = rollup.quantity,
            authoritativeSourceQuantity = authoritativeSourceQuantity,
        )
    }

    private fun denied(reason: UsageRollupDenyReason): UsageRollupDecision.Denied {
        return UsageRollupDecision.Denied(reason)
    }
}
