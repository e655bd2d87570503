/*
 * Checks capacity-pool settings at construction, so any instance that exists is consistent. Raw
 * pool id strings are parsed into CapacityPoolId values. The two product pools are either both set
 * or both absent. A non-zero topology revision must come with a mapping, and a mapping needs a
 * positive revision.
 */
package app.superchat.messaging.server

class ProfileCapacityPoolSelectionConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
    personalPoolId: String? = null,
    corporatePoolId: String? = null,
    val topologyRevision: Long = 0L,
) {
    init {
        require(tenantIds.all { it.matches(ProfileCapacityTenantIdPattern) }) {
            "capacity_pool_tenant_cohort_invalid"
        }
        // A single pool id on its own fails here, before either id is parsed.
        require((personalPoolId == null) == (corporatePoolId == null)) {
            "capacity_pool_mapping_incomplete"
        }
    }

    internal val personalPoolId: CapacityPoolId? = personalPoolId?.let {
        requireNotNull(CapacityPoolId.parse(it)) { "personal_capacity_pool_id_invalid" }
    }
    internal val corporatePoolId: CapacityPoolId? = corporatePoolId?.let {
        requireNotNull(CapacityPoolId.parse(it)) { "corporate_capacity_pool_id_invalid" }
    }

    /**
     * This second block must come after the property initialisers, because Kotlin runs them in
     * declaration order; placed earlier, this.personalPoolId would still be null.
     */
    init {
        if (this.personalPoolId == null) {
            require(topologyRevision == 0L) { "capacity_pool_topology_without_mapping" }
        } else {
            require(this.personalPoolId != this.corporatePoolId) {
                "capacity_pool_products_must_be_distinct"
            }
            require(topologyRevision > 0L) { "capacity_pool_topology_revision_invalid" }
        }
        require(!enabled || this.personalPoolId != null) {
            "capacity_pool_enabled_without_mapping"
        }
    }
}
