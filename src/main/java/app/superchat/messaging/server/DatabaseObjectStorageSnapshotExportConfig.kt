/*
 * Holds the settings for exporting stored-object snapshots and checks them when an instance is
 * built. A bad combination makes the constructor throw IllegalArgumentException, whose message is
 * a short reason code.
 */
package app.superchat.messaging.server

data class DatabaseObjectStorageSnapshotExportConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
    val expectedSchemaRevision: Long = 0,
    val maximumRows: Int = 100_000,
    val maximumTotalBytes: Long = 1024L * 1024L * 1024L * 1024L,
) {
    init {
        // Each tenant id must match ProvenanceTenantId; an empty set passes.
        require(tenantIds.all { it.matches(ProvenanceTenantId) }) {
            "database_object_export_tenant_cohort_invalid"
        }
        require(expectedSchemaRevision >= 0) { "database_object_export_schema_revision_invalid" }
        // The defaults (enabled false, revision 0) pass, but enabled with revision 0 fails.
        require(!enabled || expectedSchemaRevision > 0) { "database_object_export_enabled_without_schema_revision" }
        require(maximumRows in 1..1_000_000) { "database_object_export_row_limit_invalid" }
        // The upper bound is 1024^5 bytes; the default of 1024^4 falls inside it.
        require(maximumTotalBytes in 1L..(1024L * 1024L * 1024L * 1024L * 1024L)) {
            "database_object_export_byte_limit_invalid"
        }
    }
}
