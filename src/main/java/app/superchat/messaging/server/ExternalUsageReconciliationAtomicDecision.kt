/*
 * Final result of an atomic reconciliation: accepted with the ready evaluation and a receipt write
 * outcome that may be null, denied by policy with a reconciliation reason, disabled, or denied
 * with an atomic deny reason.
 */
package app.superchat.messaging.server

sealed interface ExternalUsageReconciliationAtomicDecision {
    class Accepted(
        val evaluation: ExternalUsageReconciliationDecision.Ready,
        val receiptWriteOutcome: ExternalUsageReceiptWriteOutcome?,
    ) : ExternalUsageReconciliationAtomicDecision

    class PolicyDenied(val reason: ExternalUsageReconciliationDenyReason) : ExternalUsageReconciliationAtomicDecision

    data object Disabled : ExternalUsageReconciliationAtomicDecision

    class Denied(val reason: ExternalUsageReconciliationAtomicDenyReason) : ExternalUsageReconciliationAtomicDecision
}
