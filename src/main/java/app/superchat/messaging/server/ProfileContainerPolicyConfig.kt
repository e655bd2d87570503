/*
 * Holds the feature switch and the tenant cohort; construction throws IllegalArgumentException if
 * any tenant id breaks the container id pattern.
 */
package app.superchat.messaging.server

public data class ProfileContainerPolicyConfig(
    public val enabled: Boolean = false,
    public val tenantIds: Set<String> = emptySet(),
) {
    init {
        require(tenantIds.all(ProfileContainerId::matches)) { "profile_container_tenant_cohort_invalid" }
    }
}
