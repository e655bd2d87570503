/*
 * Off by default with no tenants; construction throws IllegalArgumentException when any listed
 * tenant id fails PrincipalSessionProjectionTenantId.
 */
package app.superchat.messaging.server

data class PrincipalSessionContextProjectionConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
) {
    init {
        require(tenantIds.all { PrincipalSessionProjectionTenantId.matches(it) }) {
            "principal_session_projection_tenant_cohort_invalid"
        }
    }
}
