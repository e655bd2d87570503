/*
 * Settings for object inventory authority: a tenant cohort, its bindings, and limits on scan
 * freshness, duration, pages, observations and bytes. By default it is disabled and has no
 * tenants. The init block checks every value and throws IllegalArgumentException with a code at
 * the first failure.
 */
package app.superchat.messaging.server

data class ObjectInventoryAuthorityConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
    val bindings: List<ObjectInventoryAuthorityBinding> = emptyList(),
    val maximumFreshnessSeconds: Long = 15L * 60L,
    val maximumScanDurationSeconds: Long = 60L * 60L,
    val maximumPages: Int = 10_000,
    val maximumObservations: Int = 1_000_000,
    val maximumTotalBytes: Long = 10L * 1_024L * 1_024L * 1_024L * 1_024L,
) {
    init {
        require(tenantIds.all(activeSeatTenantId::matches)) {
            "object_inventory_tenant_cohort_invalid"
        }
        // Every binding's tenant must belong to the cohort, so an empty cohort allows no bindings.
        require(bindings.all { it.scope.tenantId in tenantIds }) {
            "object_inventory_binding_outside_cohort"
        }
        // Two bindings with equal authority keys, meaning the same scope fields even if their
        // buckets or prefixes differ, make the config ambiguous.
        require(
            bindings.map(ObjectInventoryAuthorityBinding::authorityKey).distinct().size ==
                bindings.size,
        ) {
            "object_inventory_binding_ambiguous"
        }
        require(maximumFreshnessSeconds in 1L..86_400L) {
            "object_inventory_freshness_limit_invalid"
        }
        require(maximumScanDurationSeconds in 1L..86_400L) {
            "object_inventory_scan_limit_invalid"
        }
        require(maximumPages in 1..100_000) { "object_inventory_page_limit_invalid" }
        require(maximumObservations in 1..10_000_000) {
            "object_inventory_observation_limit_invalid"
        }
        // The upper bound is 1,024^5 bytes, and the default of 1,024^4 bytes lies within it.
        require(maximumTotalBytes in 1L..(1_024L * 1_024L * 1_024L * 1_024L * 1_024L)) {
            "object_inventory_byte_limit_invalid"
        }
    }
}
