/*
 * Holds an opt-in switch, a tenant allowlist and a record cap, and throws on construction when the
 * cohort exceeds 128 ids, holds a malformed id, or the cap falls outside 1..10,000.
 */
package app.superchat.messaging.server

/**
 * Bounded configuration for the opt-in in-memory startup-resume handoff model.
 */
class InMemoryProfileStartupResumeHandoffStoreConfig(
    val enabled: Boolean = false,
    tenantIds: Set<String> = emptySet(),
    val maximumRecords: Int = 1_024,
) {
    internal val tenantCohort: Set<String> = tenantIds.toSet()

    init {
        require(tenantCohort.size <= 128) { "profile_startup_resume_handoff_tenant_cohort_oversized" }
        require(tenantCohort.all(ProfileStartupResumeHandoffAuthorityId::matches)) { "profile_startup_resume_handoff_tenant_cohort_invalid" }
        require(maximumRecords in 1..10_000) { "profile_startup_resume_handoff_capacity_invalid" }
    }

    /**
     * Returns fixed text, so logging the config never shows the tenant cohort or the capacity.
     */
    override fun toString(): String = "InMemoryProfileStartupResumeHandoffStoreConfig(REDACTED)"
}
