/*
 * Result that an evaluator hands back to the atomic store: accepted with the ready evaluation and
 * a receipt to persist that may be null, disabled, or denied by policy.
 */
package app.superchat.messaging.server

sealed interface ExternalUsageReconciliationAtomicEvaluation {
    class Accepted(
        val evaluation: ExternalUsageReconciliationDecision.Ready,
        val receiptToPersist: StoredExternalUsageReconciliationReceipt?,
    ) : ExternalUsageReconciliationAtomicEvaluation

    data object Disabled : ExternalUsageReconciliationAtomicEvaluation

    class PolicyDenied(
        val reason: ExternalUsageReconciliationDenyReason,
    ) : ExternalUsageReconciliationAtomicEvaluation {
        /**
         * Wraps the same reason, unchanged, in the matching decision type.
         */
        fun toDecision(): ExternalUsageReconciliationAtomicDecision.PolicyDenied =
            ExternalUsageReconciliationAtomicDecision.PolicyDenied(reason)
    }
}
