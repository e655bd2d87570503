/*
 * Decides whether a principal may open a profile container and, if so, returns a lease holding a
 * scope copied from the principal's context. Checks run in a fixed order: the feature switch, then
 * whether a context exists, then tenant cohort membership, then full authority validation.
 */
package app.superchat.messaging.server

public class ProfileContainerPolicy(
    private val config: ProfileContainerPolicyConfig = ProfileContainerPolicyConfig(),
) {
    public fun open(context: PrincipalAccessContext?): ProfileContainerDecision {
        if (!config.enabled) return ProfileContainerDecision.Disabled
        // A null context yields Denied even though the cohort check has not run yet.
        val scopedContext = context ?: return ProfileContainerDecision.Denied
        // Tenants outside the cohort get Disabled, not Denied, and because this runs before
        // validation, even a malformed context from such a tenant reports Disabled.
        if (scopedContext.tenantId !in config.tenantIds) return ProfileContainerDecision.Disabled
        if (!scopedContext.isValidProfileContainerAuthority()) return ProfileContainerDecision.Denied
        // Capabilities are sorted before toSet, which keeps insertion order, so the scope's set
        // always iterates alphabetically.
        return ProfileContainerDecision.Ready(
            ProfileContainerLease(
                scope =
                    ProfileContainerScope(
                        tenantId = scopedContext.tenantId,
                        principalId = scopedContext.principalId,
                        spaceId = scopedContext.spaceId,
                        product = scopedContext.product,
                        edition = scopedContext.edition,
                        deploymentId = scopedContext.deploymentId,
                        policyRevision = scopedContext.policyRevision,
                        membershipRevision = scopedContext.membershipRevision,
                        capabilities = scopedContext.capabilities.sorted().toSet(),
                    ),
            ),
        )
    }
}
