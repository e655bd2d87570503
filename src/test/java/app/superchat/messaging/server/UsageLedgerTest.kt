/*
 * Checks that the in-memory usage ledger accepts one payload per source event id and bounds
 * corrections by the event they correct. Every event comes from one exact aggregate query, so all
 * appends share its scope, kind, unit and source, and the final rollup reads them back through the
 * same query.
 */
package app.superchat.messaging.server

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class UsageLedgerTest {
    private val scope = UsageScopeAuthority.from(
        ProfileCapacityPoolSelection(testScope, SpaceProduct.Personal, CapacityPoolResource.API, CapacityPoolId.parse("pool-0001")!!, 1),
    )
    /**
     * The window runs from 3_600 to 7_200, and every test event is observed at 4_000, inside it.
     */
    private val query = UsageLedgerAggregateQuery.exact(scope, UsageKind.INGRESS_BYTES, UsageUnit.BYTES, UsageSource.EDGE_METER, 3_600, 7_200)

    /**
     * A correction id makes the event a SUBTRACT against that earlier event, and no id makes it an
     * ADD.
     */
    private fun event(id: String, quantity: Long, corrects: String? = null) = query.persistedEvent(
        sourceEventId = id, observedAtEpochSeconds = 4_000, quantity = quantity,
        adjustment = if (corrects == null) UsageAdjustment.ADD else UsageAdjustment.SUBTRACT, correctsSourceEventId = corrects,
    )

    private fun UsageLedgerAppendResult.outcome(): Any =
        (this as? UsageLedgerAppendResult.Accepted)?.outcome ?: (this as UsageLedgerAppendResult.Denied).reason

    @Test
    fun appendKeepsTheFirstPayloadPerSourceEventAndBoundsCorrections() = runBlocking {
        val ledger = InMemoryUsageLedgerRepository()
        assertEquals(UsageLedgerAppendOutcome.APPENDED, ledger.append(event("edge-event-0001", 10)).outcome())
        assertEquals(UsageLedgerAppendOutcome.REPLAYED, ledger.append(event("edge-event-0001", 10)).outcome())
        // The same source id with quantity 11 instead of 10 is refused rather than replayed or
        // overwritten.
        assertEquals(UsageLedgerAppendDenyReason.CONFLICTING_REPLAY, ledger.append(event("edge-event-0001", 11)).outcome())
        assertEquals(UsageLedgerAppendOutcome.APPENDED, ledger.append(event("edge-event-0002", 4, corrects = "edge-event-0001")).outcome())
        assertEquals(
            UsageLedgerAppendDenyReason.CORRECTION_EXCEEDS_ORIGINAL,
            ledger.append(event("edge-event-0003", 7, corrects = "edge-event-0001")).outcome(),
        )
        assertEquals(
            UsageLedgerAppendDenyReason.CORRECTION_TARGET_MISSING,
            ledger.append(event("edge-event-0004", 1, corrects = "edge-event-9999")).outcome(),
        )
        // The rollup is 10 - 4 = 6 from two distinct events; the replay and the refused appends
        // add nothing.
        val rollup = ledger.rollup(query) as UsageRollupDecision.Ready
        assertEquals(6L, rollup.quantity)
        assertEquals(2, rollup.distinctEventCount)
    }
}
