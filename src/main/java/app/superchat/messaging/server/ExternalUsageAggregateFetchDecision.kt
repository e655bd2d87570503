/*
 * Closed set of results for an aggregate fetch: disabled, denied with a fetch reason plus an
 * optional reconciliation deny reason that defaults to null, or completed with reconciliation and
 * comparison outcomes.
 */
package app.superchat.messaging.server

sealed interface ExternalUsageAggregateFetchDecision {
    data object Disabled : ExternalUsageAggregateFetchDecision
    class Denied(
        val reason: ExternalUsageAggregateFetchDenyReason,
        val reconciliationReason: ExternalUsageReconciliationRunDenyReason? = null,
    ) : ExternalUsageAggregateFetchDecision
    class Completed(
        val outcome: ExternalUsageReconciliationOutcome,
        val comparisonOutcome: ExternalUsageComparisonOutcome,
    ) : ExternalUsageAggregateFetchDecision
}
