/*
 * Holds an enabled flag and a tenant cohort checked at construction: at most 128 ids, each
 * matching ProfileStartupTenantId, else require throws. containsTenant answers membership;
 * toString hides everything.
 */
package app.superchat.messaging.server

class ProfileStartupSnapshotPolicyConfig(
    val enabled: Boolean = false,
    tenantIds: Set<String> = emptySet(),
) {
    private val tenantCohort = tenantIds.toSet()

    init {
        require(tenantCohort.size <= 128) { "profile_startup_tenant_cohort_oversized" }
        require(tenantCohort.all { it.matches(ProfileStartupTenantId) }) { "profile_startup_tenant_cohort_invalid" }
    }

    internal fun containsTenant(tenantId: String): Boolean = tenantCohort.contains(tenantId)

    override fun toString(): String = "ProfileStartupSnapshotPolicyConfig(REDACTED)"
}
