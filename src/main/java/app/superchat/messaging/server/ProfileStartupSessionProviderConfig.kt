/*
 * Holds the on/off switch, tenant cohort and timeout for the profile-startup session provider, and
 * throws IllegalArgumentException on construction if the cohort or timeout is out of range.
 */
package app.superchat.messaging.server

class ProfileStartupSessionProviderConfig(
  val enabled: Boolean = false,
  tenantIds: Set<String> = emptySet(),
  val operationTimeoutMillis: Long = 250,
) {
  internal val tenantCohort: Set<String> = tenantIds.toSet()

  init {
    require(tenantCohort.size <= MaximumProfileStartupProviderTenantCohort) { "profile_startup_provider_tenant_cohort_oversized" }
    require(tenantCohort.all(ProfileStartupProviderTenantId::matches)) { "profile_startup_provider_tenant_cohort_invalid" }
    // The timeout must be 1 to 5000 ms inclusive; 0 or 5001 fails.
    require(operationTimeoutMillis in 1..5_000) { "profile_startup_provider_timeout_invalid" }
  }

  override fun toString(): String = "ProfileStartupSessionProviderConfig(REDACTED)"
}
