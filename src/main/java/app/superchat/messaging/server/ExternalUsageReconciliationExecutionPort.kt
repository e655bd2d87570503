/*
 * Entry point for one reconciliation run; the coordinator implements it, turning failures other
 * than cancellation into decisions.
 */
package app.superchat.messaging.server

public interface ExternalUsageReconciliationExecutionPort {
    public suspend fun reconcile(
        query: UsageLedgerAggregateQuery,
        signedAggregate: ProviderSignedUsageAggregate,
        nowEpochSeconds: Long,
    ): ExternalUsageReconciliationRunDecision
}
