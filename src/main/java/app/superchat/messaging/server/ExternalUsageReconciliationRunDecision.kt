/*
 * Result of one reconciliation run: Completed carries both outcomes, Denied carries a run reason
 * plus an optional policy reason, and Disabled has no data.
 */
package app.superchat.messaging.server

public sealed interface ExternalUsageReconciliationRunDecision {
    public class Completed(
        val outcome: ExternalUsageReconciliationOutcome,
        val comparisonOutcome: ExternalUsageComparisonOutcome,
    ) : ExternalUsageReconciliationRunDecision

    public class Denied(
        val reason: ExternalUsageReconciliationRunDenyReason,
        val policyReason: ExternalUsageReconciliationDenyReason? = null,
    ) : ExternalUsageReconciliationRunDecision

    public data object Disabled : ExternalUsageReconciliationRunDecision
}
