/*
 * Result of a ledger append. Accepted carries the event and whether it was newly appended or
 * replayed, while Denied carries only a reason. The companion factories choose the matching
 * outcome for each case.
 */
package app.superchat.messaging.server

sealed interface UsageLedgerAppendResult {
    class Accepted(
        val outcome: UsageLedgerAppendOutcome,
        val event: UsageLedgerEvent,
    ) : UsageLedgerAppendResult

    class Denied(val reason: UsageLedgerAppendDenyReason) : UsageLedgerAppendResult

    companion object {
        fun appended(event: UsageLedgerEvent): UsageLedgerAppendResult =
            Accepted(UsageLedgerAppendOutcome.APPENDED, event)

        fun replayed(event: UsageLedgerEvent): UsageLedgerAppendResult =
            Accepted(UsageLedgerAppendOutcome.REPLAYED, event)

        fun denied(reason: UsageLedgerAppendDenyReason): UsageLedgerAppendResult =
            Denied(reason)
    }
}
