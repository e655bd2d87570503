/*
 * Holds the settings that decide which tenants and snapshot bindings may seal object-storage
 * provenance manifests, plus row and byte ceilings. The init block throws IllegalArgumentException
 * for any breach, so every constructed instance, copies included, meets these limits.
 */
package app.superchat.messaging.server

/** Explicit online authority cohort. */
data class ObjectStorageProvenanceSealConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
    val bindings: List<ObjectStorageSnapshotBinding> = emptyList(),
    val maximumRows: Int = MaximumProvenanceRows,
    // 1 TiB default, below the hard upper bound
    val maximumTotalBytes: Long = 1024L * 1024L * 1024L * 1024L,
) {
    init {
        require(tenantIds.size <= MaximumProvenanceTenants) {
            "object_provenance_tenant_cohort_too_large"
        }
        require(tenantIds.all(ProvenanceTenantId::matches)) {
            "object_provenance_tenant_cohort_invalid"
        }
        require(bindings.size <= MaximumProvenanceBindings) {
            "object_provenance_binding_cohort_too_large"
        }
        // Every binding's tenant must also be listed in tenantIds.
        require(bindings.all { it.scope.tenantId in tenantIds }) {
            "object_provenance_binding_outside_cohort"
        }
        // Bindings must have distinct authorityKey values.
        require(bindings.map(ObjectStorageSnapshotBinding::authorityKey).distinct().size
            == bindings.size) { "object_provenance_binding_ambiguous" }
        require(maximumRows in 1..MaximumProvenanceRows) {
            "object_provenance_row_limit_invalid"
        }
        // The 1 TiB default lies inside 1..MaximumProvenanceBytes, which is 1 PiB.
        require(maximumTotalBytes in 1..MaximumProvenanceBytes) {
            "object_provenance_byte_limit_invalid"
        }
    }

    override fun toString(): String = "ObjectStorageProvenanceSealConfig(REDACTED)"
}
