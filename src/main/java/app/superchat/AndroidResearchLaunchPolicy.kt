package app.superchat

/**
 * The policy is fail-closed: research launch stays disabled unless explicitly enabled.
 */
data class AndroidResearchLaunchPolicy(
    val enabled: Boolean = false,
    val trustedOrigin: String? = null,
    val exactLaunchPathPrefix: String? = null,
    val expectedAudience: String = "perch-research",
    val maximumLifetimeSeconds: Long = 300L,
)
