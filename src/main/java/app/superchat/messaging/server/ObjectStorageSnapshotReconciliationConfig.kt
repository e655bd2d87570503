/*
 * Checks a snapshot reconciliation setup at construction: every binding's tenant must be in the
 * cohort, authority keys must be unique, and each limit must fall in a fixed range, or require
 * throws IllegalArgumentException with a reason code.
 */
package app.superchat.messaging.server

/**
 * Bounded, explicitly configured snapshot reconciliation for object storage.
 */
data class ObjectStorageSnapshotReconciliationConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
    val bindings: List<ObjectStorageSnapshotBinding> = emptyList(),
    val maximumObservationsPerSnapshot: Int = 1_000_000,
    val maximumTotalBytesPerSnapshot: Long = 10L * 1024L * 1024L * 1024L * 1024L,
    val maximumReportedMismatches: Int = 1_000,
) {
    init {
        require(tenantIds.all { it.matches(ProvenanceTenantId) }) {
            "object_storage_reconciliation_tenant_cohort_invalid"
        }
        // With the default empty cohort, any binding fails this check.
        require(bindings.all { it.scope.tenantId in tenantIds }) {
            "object_storage_reconciliation_binding_outside_cohort"
        }
        // A duplicate authority key shrinks the distinct count below the list size and fails; an
        // empty list passes.
        require(bindings.map(ObjectStorageSnapshotBinding::authorityKey).distinct().size == bindings.size) {
            "object_storage_reconciliation_binding_ambiguous"
        }
        require(maximumObservationsPerSnapshot in 1..10_000_000) {
            "object_storage_reconciliation_observation_limit_invalid"
        }
        // The upper bound equals 1024^5 bytes, so the 10 × 1024^4 default fits.
        require(maximumTotalBytesPerSnapshot in 1L..1_125_899_906_842_624L) {
            "object_storage_reconciliation_byte_limit_invalid"
        }
        require(maximumReportedMismatches in 1..100_000) {
            "object_storage_reconciliation_report_limit_invalid"
        }
    }
}
