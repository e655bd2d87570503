/*
 * Holds the coordinator settings; invalid values throw IllegalArgumentException as soon as the
 * object is built.
 */
package app.superchat.messaging.server

internal data class ActiveSeatUsageCoordinatorConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
    val maximumBucketSeconds: Long = DefaultMaximumActiveSeatBucketSeconds,
) {
    init {
        // An empty tenant set passes this check, because all() is true when there are no elements.
        require(tenantIds.all(activeSeatTenantId::matches)) {
            "active_seat_coordinator_tenant_cohort_invalid"
        }
        require(maximumBucketSeconds in 1..MaximumActiveSeatBucketSeconds) {
            "active_seat_coordinator_bucket_limit_invalid"
        }
    }
}
