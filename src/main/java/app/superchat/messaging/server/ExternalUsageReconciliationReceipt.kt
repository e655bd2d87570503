/*
 * Stored record of the last reconciled provider aggregate revision, digest and ledger snapshot.
 */
package app.superchat.messaging.server

public class ExternalUsageReconciliationReceipt internal constructor(
    internal val aggregateKeyDigest: String,
    internal val providerAggregateDigest: String,
    internal val aggregateRevision: Long,
    internal val ledgerSnapshotDigest: String?,
)
