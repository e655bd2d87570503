/*
 * Provider settings are off by default, with an empty tenant cohort and a 250 ms store timeout.
 * Construction throws on any malformed tenant id or on a timeout outside 1 to 5000 ms.
 */
package app.superchat.messaging.server

data class PrincipalSessionContextProviderConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
    val operationTimeoutMillis: Long = 250,
) {
    init {
        require(tenantIds.all { ProviderTenantId.matches(it) }) {
            "principal_session_provider_tenant_cohort_invalid"
        }
        require(operationTimeoutMillis in 1L..5_000L) {
            "principal_session_provider_timeout_invalid"
        }
    }
}
