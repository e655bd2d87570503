/*
 * Holds settings for a research launch grant policy and checks them when it is built, so no
 * invalid instance can exist. A failed check throws IllegalArgumentException carrying a short code
 * string.
 */
package app.superchat.messaging.server

data class ResearchLaunchGrantPolicyConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
    val trustedOrigin: String? = null,
    val exactLaunchPathPrefix: String? = null,
    val expectedAudience: String? = null,
    val lifetimeSeconds: Long = 120,
    val requiredCapability: String = "research.launch",
) {
    init {
        require(tenantIds.all { it.matches(ResearchLaunchCatalogId) }) { "research_launch_tenant_cohort_invalid" }
        // The range is inclusive, so 60 and 300 pass, the default of 120 passes, and 30 throws.
        require(lifetimeSeconds in 60..300) { "research_launch_lifetime_invalid" }
        require(requiredCapability.matches(ResearchLaunchCapability)) { "research_launch_capability_invalid" }
        // When the policy is disabled, origin, path prefix and audience may stay null; once
        // enabled, each must be present and match its format.
        if (enabled) {
            require(trustedOrigin?.isExactResearchHttpsOrigin() == true) { "research_launch_origin_invalid" }
            require(exactLaunchPathPrefix?.matches(ResearchLaunchPathPrefix) == true) { "research_launch_path_prefix_invalid" }
            require(expectedAudience?.matches(ResearchLaunchAudience) == true) { "research_launch_audience_invalid" }
        }
    }
}
