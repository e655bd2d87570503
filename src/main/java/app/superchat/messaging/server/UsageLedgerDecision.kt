/*
 * Outcome of a ledger proposal: Disabled, Denied with a reason, or Ready carrying the validated
 * event.
 */
package app.superchat.messaging.server

sealed interface UsageLedgerDecision {
    data object Disabled : UsageLedgerDecision
    class Denied(val reason: UsageLedgerDenyReason) : UsageLedgerDecision
    class Ready(val event: UsageLedgerEvent) : UsageLedgerDecision
}
