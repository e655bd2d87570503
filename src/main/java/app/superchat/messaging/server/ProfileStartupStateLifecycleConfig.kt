/*
 * Validates lifecycle settings at construction with require, so bad input throws
 * IllegalArgumentException: at most 128 tenant ids, each matching ProfileStartupLifecycleTenantId,
 * and a timeout of 1 to 5000 ms. toString hides all values.
 */
package app.superchat.messaging.server

class ProfileStartupStateLifecycleConfig(
    val enabled: Boolean = false,
    tenantIds: Set<String> = emptySet(),
    val operationTimeoutMillis: Long = 500L,
) {
    internal val tenantCohort = tenantIds.toSet()

    init {
        require(tenantCohort.size <= 128) {
            "profile_startup_lifecycle_tenant_cohort_oversized"
        }
        require(tenantCohort.all { it.matches(ProfileStartupLifecycleTenantId) }) {
            "profile_startup_lifecycle_tenant_cohort_invalid"
        }
        require(operationTimeoutMillis in 1L..5_000L) { "profile_startup_lifecycle_timeout_invalid" }
    }

    override fun toString(): String = "ProfileStartupStateLifecycleConfig(REDACTED)"
}
