/*
 * Suspending storage contract that appends a ready event and rolls up or reconciles a query
 * against an authoritative source quantity.
 */
package app.superchat.messaging.server

interface UsageLedgerRepository {
    suspend fun append(event: UsageLedgerEvent): UsageLedgerAppendResult

    suspend fun rollup(query: UsageLedgerAggregateQuery): UsageRollupDecision

    suspend fun reconcile(
        query: UsageLedgerAggregateQuery,
        authoritativeSourceQuantity: Long,
    ): UsageReconciliationDecision
}
