/*
 * Immutable record of a stored-object snapshot: its recovery point, watermark, schema revision,
 * isolation, completeness flag and per-object expectations, with digests.
 */
package app.superchat.messaging.server

data class DatabaseStoredObjectSnapshot(
    val authorityBindingDigest: String,
    val recoveryPointEpochSeconds: Long,
    val recoveryPointDigest: String,
    val sourceWatermark: Long,
    val schemaRevision: Long,
    val isolation: DatabaseSnapshotIsolation,
    val complete: Boolean,
    val expectations: List<DatabaseStoredObjectExpectation>,
    val canonicalDigest: String,
    val keyFingerprintRevision: Long = 1,
) {
    /**
     * Only the complete flag and expectation count appear in the text; the digests and other
     * fields are left out.
     */
    override fun toString(): String = "DatabaseStoredObjectSnapshot(complete=$complete, " +
        "expectationCount=${expectations.size})"
}
