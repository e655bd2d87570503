/*
 * Result of policy evaluation: Disabled, Denied with a reason, or Ready with outcomes, the
 * receipt, and the receipt mutation the coordinator uses to choose between writing and completing
 * as a replay.
 */
package app.superchat.messaging.server

public sealed interface ExternalUsageReconciliationDecision {
    public data object Disabled : ExternalUsageReconciliationDecision

    public class Ready internal constructor(
        val outcome: ExternalUsageReconciliationOutcome,
        val comparisonOutcome: ExternalUsageComparisonOutcome,
        val receipt: ExternalUsageReconciliationReceipt,
        internal val receiptMutation: ExternalUsageReceiptMutation,
    ) : ExternalUsageReconciliationDecision

    public class Denied(
        val reason: ExternalUsageReconciliationDenyReason,
    ) : ExternalUsageReconciliationDecision
}
