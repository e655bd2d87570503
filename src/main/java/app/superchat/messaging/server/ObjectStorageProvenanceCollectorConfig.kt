/*
 * Gathers the collector's settings in one place and derives three narrower configs from them. The
 * reconciliation and seal configs share the enabled flag, tenant ids, bindings and the row and
 * byte limits, while the coordinator config gets the two timeouts. init builds each derived
 * config, so any check those constructors make runs when this object is created.
 */
package app.superchat.messaging.server

data class ObjectStorageProvenanceCollectorConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
    val bindings: List<ObjectStorageSnapshotBinding> = emptyList(),
    val maximumRows: Int = 10_000,
    val maximumTotalBytes: Long = 1_099_511_627_776L,
    val databaseTimeoutMillis: Long = 5_000L,
    val providerTimeoutMillis: Long = 30_000L,
    val sealTimeoutMillis: Long = 5_000L,
) {
    init {
        // The seal timeout is checked here because no derived config takes it; for example, 0 or
        // 60_001 throws with the fixed message.
        require(sealTimeoutMillis in 1L..60_000L) {
            "object_provenance_collector_seal_timeout_invalid"
        }
        reconciliationConfig()
        sealConfig()
        coordinatorConfig()
    }

    /**
     * maximumRows becomes the per-snapshot observation cap, so reconciliation and sealing share
     * one row limit.
     */
    internal fun reconciliationConfig(): ObjectStorageSnapshotReconciliationConfig =
        ObjectStorageSnapshotReconciliationConfig(
            enabled = enabled,
            tenantIds = tenantIds,
            bindings = bindings,
            maximumObservationsPerSnapshot = maximumRows,
            maximumTotalBytesPerSnapshot = maximumTotalBytes,
        )

    internal fun sealConfig(): ObjectStorageProvenanceSealConfig =
        ObjectStorageProvenanceSealConfig(
            enabled = enabled,
            tenantIds = tenantIds,
            bindings = bindings,
            maximumRows = maximumRows,
            maximumTotalBytes = maximumTotalBytes,
        )

    internal fun coordinatorConfig(): ObjectStorageSnapshotReconciliationCoordinatorConfig =
        ObjectStorageSnapshotReconciliationCoordinatorConfig(
            databaseTimeoutMillis = databaseTimeoutMillis,
            providerTimeoutMillis = providerTimeoutMillis,
        )

    /**
     * All fields are redacted, so logging this hides tenant ids and bindings.
     */
    override fun toString(): String = "ObjectStorageProvenanceCollectorConfig(REDACTED)"
}
