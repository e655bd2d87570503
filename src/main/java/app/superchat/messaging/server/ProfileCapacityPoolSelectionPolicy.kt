/*
 * Turns a profile container decision into a capacity pool for one resource. Checks run in a fixed
 * order: feature flag, container readiness, tenant cohort, product and edition match, then the
 * pool configured for that product. A disabled config therefore returns Disabled even when the
 * container was Denied.
 */
package app.superchat.messaging.server

class ProfileCapacityPoolSelectionPolicy(
    private val config: ProfileCapacityPoolSelectionConfig = ProfileCapacityPoolSelectionConfig(),
) {
    fun select(
        container: ProfileContainerDecision,
        resource: CapacityPoolResource,
    ): ProfileCapacityPoolSelectionDecision {
        if (!config.enabled) return ProfileCapacityPoolSelectionDecision.Disabled
        val scope = (container as? ProfileContainerDecision.Ready)?.lease?.scope
            ?: return ProfileCapacityPoolSelectionDecision.Denied
        // Tenants outside the cohort get Disabled, not Denied, so they look the same as when the
        // feature is off.
        if (scope.tenantId !in config.tenantIds) return ProfileCapacityPoolSelectionDecision.Disabled
        val poolId = when (scope.product) {
            SpaceProduct.Personal -> {
                // The Personal product accepts only the Personal edition, and Corp accepts every
                // edition except Personal.
                if (scope.edition != SpaceEdition.Personal) {
                    return ProfileCapacityPoolSelectionDecision.Denied
                }
                config.personalPoolId
            }
            SpaceProduct.Corp -> {
                if (scope.edition == SpaceEdition.Personal) {
                    return ProfileCapacityPoolSelectionDecision.Denied
                }
                config.corporatePoolId
            }
        } ?: return ProfileCapacityPoolSelectionDecision.Denied
        return ProfileCapacityPoolSelectionDecision.Ready(
            ProfileCapacityPoolSelection(
                scope = scope,
                product = scope.product,
                resource = resource,
                poolId = poolId,
                topologyRevision = config.topologyRevision,
            ),
        )
    }
}
