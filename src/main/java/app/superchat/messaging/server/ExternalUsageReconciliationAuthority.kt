/*
 * Holds one reconciliation's inputs, namely the ledger query, receipt key, digests, revision,
 * provider quantity and tolerance, all visible only within the module.
 */
package app.superchat.messaging.server

class ExternalUsageReconciliationAuthority internal constructor(
    internal val query: UsageLedgerAggregateQuery,
    internal val receiptKey: ExternalUsageReconciliationReceiptKey,
    internal val aggregateKeyDigest: String,
    internal val providerAggregateDigest: String,
    internal val aggregateRevision: Long,
    internal val providerQuantity: Long,
    internal val absoluteTolerance: Long,
) {
    /**
     * Returns fixed text, so string conversion shows none of the fields.
     */
    override fun toString(): String = "ExternalUsageReconciliationAuthority"
}
