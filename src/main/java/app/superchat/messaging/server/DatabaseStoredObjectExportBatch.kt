/*
 * Carries a raw database export that the policy validates before building a snapshot: binding
 * digest, recovery point, watermark, revisions, isolation, completeness and rows. toString shows
 * only completeness and the row count.
 */
package app.superchat.messaging.server

internal class DatabaseStoredObjectExportBatch(
    val authorityBindingDigest: String,
    val recoveryPointEpochSeconds: Long,
    val recoveryPointDigest: String,
    val sourceWatermark: Long,
    val schemaRevision: Long,
    val keyFingerprintRevision: Long,
    val isolation: DatabaseSnapshotIsolation,
    val complete: Boolean,
    val rows: List<DatabaseStoredObjectExportRow>,
) {
    override fun toString(): String =
        "DatabaseStoredObjectExportBatch(complete=$complete,rowCount=${rows.size})"
}
