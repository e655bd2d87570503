/*
 * Pairs an accepted usage reconciliation receipt with its acceptance time and expiry. retain
 * validates its input and computes the expiry, while decoded rebuilds a record from stored fields
 * without checks. receipt() and key turn a record back into the public receipt and its lookup key.
 */
package app.superchat.messaging.server

/** Internal receipt for one accepted usage aggregate, retained for a bounded time. */
class StoredExternalUsageReconciliationReceipt private constructor(
    internal val aggregateKeyDigest: String,
    internal val providerAggregateDigest: String,
    internal val ledgerSnapshotDigest: String?,
    internal val aggregateRevision: Long,
    internal val acceptedAtEpochSeconds: Long,
    internal val expiresAtEpochSeconds: Long,
) {
    /**
     * Recomputed on every access from the aggregate key digest.
     */
    val key: ExternalUsageReconciliationReceiptKey
        get() = ExternalUsageReconciliationReceiptKey.fromDigest(aggregateKeyDigest)

    /**
     * Drops the acceptance and expiry times; only the digest and revision fields carry over.
     */
    fun receipt(): ExternalUsageReconciliationReceipt = ExternalUsageReconciliationReceipt(
        aggregateKeyDigest = aggregateKeyDigest,
        providerAggregateDigest = providerAggregateDigest,
        aggregateRevision = aggregateRevision,
        ledgerSnapshotDigest = ledgerSnapshotDigest,
    )

    /**
     * Returns a fixed text, so the digests never appear in string output.
     */
    override fun toString(): String = "StoredExternalUsageReconciliationReceipt"

    companion object {
        fun retain(
            receipt: ExternalUsageReconciliationReceipt,
            acceptedAtEpochSeconds: Long,
            retentionSeconds: Long,
        ): StoredExternalUsageReconciliationReceipt {
            require(acceptedAtEpochSeconds >= 0) { "usage_reconciliation_receipt_time_invalid" }
            require(retentionSeconds in 1..MaximumReceiptRetentionSeconds) { "usage_reconciliation_receipt_retention_invalid" }
            // Guards the addition below: with acceptedAt at Long.MAX_VALUE - 10 and retention 11,
            // the sum would wrap negative, so it fails here instead.
            require(acceptedAtEpochSeconds <= Long.MAX_VALUE - retentionSeconds) {
                "usage_reconciliation_receipt_expiry_overflow"
            }
            // A receipt without a ledger snapshot digest is refused, so every record built by
            // retain has a non-null snapshot digest; accepted at 1000 with retention 600, it
            // expires at 1600.
            return StoredExternalUsageReconciliationReceipt(
                aggregateKeyDigest = receipt.aggregateKeyDigest,
                providerAggregateDigest = receipt.providerAggregateDigest,
                ledgerSnapshotDigest = requireNotNull(receipt.ledgerSnapshotDigest) {
                    "usage_reconciliation_snapshot_unbound"
                },
                aggregateRevision = receipt.aggregateRevision,
                acceptedAtEpochSeconds = acceptedAtEpochSeconds,
                expiresAtEpochSeconds = acceptedAtEpochSeconds + retentionSeconds,
            )
        }

        /**
         * Runs no checks, so a record may carry a null snapshot digest or any expiry.
         */
        internal fun decoded(
            aggregateKeyDigest: String,
            providerAggregateDigest: String,
            ledgerSnapshotDigest: String?,
            aggregateRevision: Long,
            acceptedAtEpochSeconds: Long,
            expiresAtEpochSeconds: Long,
        ): StoredExternalUsageReconciliationReceipt = StoredExternalUsageReconciliationReceipt(
            aggregateKeyDigest = aggregateKeyDigest,
            providerAggregateDigest = providerAggregateDigest,
            ledgerSnapshotDigest = ledgerSnapshotDigest,
            aggregateRevision = aggregateRevision,
            acceptedAtEpochSeconds = acceptedAtEpochSeconds,
            expiresAtEpochSeconds = expiresAtEpochSeconds,
        )
    }
}
