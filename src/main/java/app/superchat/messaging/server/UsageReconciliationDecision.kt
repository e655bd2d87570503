/*
 * Either a ledger-versus-source comparison with both quantities, or the deny reason from input
 * checks or projection.
 */
package app.superchat.messaging.server

sealed interface UsageReconciliationDecision {
    class Compared(
        val outcome: UsageReconciliationOutcome,
        val ledgerQuantity: Long,
        val authoritativeSourceQuantity: Long,
    ) : UsageReconciliationDecision

    class Denied(
        val reason: UsageRollupDenyReason,
    ) : UsageReconciliationDecision
}
