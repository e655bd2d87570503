/*
 * Collector switch and tenant cohort; construction fails with
 * active_seat_collector_tenant_cohort_invalid if any tenant id breaks activeSeatTenantId.
 */
package app.superchat.messaging.server

data class ActiveSeatUsageCollectorConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
) {
    init {
        require(tenantIds.all(activeSeatTenantId::matches)) {
            "active_seat_collector_tenant_cohort_invalid"
        }
    }
}
