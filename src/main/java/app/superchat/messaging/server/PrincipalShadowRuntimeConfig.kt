package app.superchat.messaging.server

import kotlin.text.Regex

/** Feature-flagged, tenant-cohort-scoped configuration. */
data class PrincipalShadowRuntimeConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
) {
    init {
        // Each id must be 8 to 128 lowercase letters, digits, underscores or hyphens, and must
        // start with a letter or digit.
        tenantIds.forEach { tenantId ->
            require(tenantId.matches(Regex("^[a-z0-9][a-z0-9_-]{7,127}$"))) {
                "principal_shadow_tenant_cohort_invalid"
            }
        }
    }
}
