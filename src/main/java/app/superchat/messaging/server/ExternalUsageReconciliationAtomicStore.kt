/*
 * Contract for one atomic reconciliation over a ledger aggregate query and a receipt key. The
 * caller's evaluator receives the aggregate quantity, the ledger snapshot version and any existing
 * receipt, which is null when there is none, and returns an evaluation, while the method returns
 * an atomic decision.
 */
package app.superchat.messaging.server

interface ExternalUsageReconciliationAtomicStore {
    suspend fun reconcile(
        query: UsageLedgerAggregateQuery,
        receiptKey: ExternalUsageReconciliationReceiptKey,
        nowEpochSeconds: Long,
        receiptRetentionSeconds: Long,
        evaluator: (
            ledgerAggregateQuantity: Long,
            ledgerVersion: UsageLedgerSnapshotVersion,
            existingReceipt: ExternalUsageReconciliationReceipt?,
        ) -> ExternalUsageReconciliationAtomicEvaluation,
    ): ExternalUsageReconciliationAtomicDecision
}
