/*
 * Summarizes one reconciliation between expected and observed objects as totals, counts for each
 * kind of mismatch, and a list of mismatches whose length may be capped.
 */
package app.superchat.messaging.server

/**
 * Because the constructor is internal, reports can only be built inside this module.
 */
class ObjectStorageReconciliationReport internal constructor(
    val expectedObjectCount: Int,
    val observedObjectCount: Int,
    val expectedBytes: Long,
    val observedBytes: Long,
    val missingCount: Int,
    val orphanCount: Int,
    val sizeMismatchCount: Int,
    val digestMismatchCount: Int,
    val digestUnavailableCount: Int,
    val reportedMismatchCount: Int,
    val reportTruncated: Boolean,
    internal val mismatches: List<ObjectStorageMismatch>,
) {
    /**
     * Leaves out the byte totals and the mismatch list, so the printed form carries counts and the
     * truncation flag only.
     */
    override fun toString(): String =
        listOf(
            "expectedObjectCount=$expectedObjectCount",
            "observedObjectCount=$observedObjectCount",
            "missingCount=$missingCount",
            "orphanCount=$orphanCount",
            "sizeMismatchCount=$sizeMismatchCount",
            "digestMismatchCount=$digestMismatchCount",
            "digestUnavailableCount=$digestUnavailableCount",
            "reportedMismatchCount=$reportedMismatchCount",
            "reportTruncated=$reportTruncated",
        ).joinToString(prefix = "ObjectStorageReconciliationReport(", postfix = ")")
}
