/*
 * Turns a principal catalog snapshot into a session context for a messaging identity, but only for
 * tenants in the configured cohort. project runs its gates in a fixed order: cohort membership,
 * legacy mapping count, legacy shadow comparison, catalog resolution of the external identity
 * reference, then a tenant and space recheck. Any failed gate returns Denied, and Ready is built
 * only when all of them pass. The wire DTO is derived from the resolved PrincipalAccessContext by
 * mapping each enum to its wire enum.
 */
package app.superchat.messaging.server

import app.superchat.messaging.MessagingPrincipalContextDto
import app.superchat.messaging.MessagingSpaceEdition
import app.superchat.messaging.MessagingSpaceProduct

class PrincipalSessionContextProjectionPolicy(
    private val config: PrincipalSessionContextProjectionConfig = PrincipalSessionContextProjectionConfig(),
) {
    fun project(
        identity: MessagingIdentity,
        serverSelectedSpaceId: String,
        catalog: PrincipalCatalogSnapshot,
        legacyMappings: List<LegacyPrincipalMapping>,
    ): PrincipalSessionContextProjectionDecision {
        if (!config.enabled || identity.tenantId !in config.tenantIds) {
            return PrincipalSessionContextProjectionDecision.Disabled
        }
        // More than 16 legacy mappings is denied before the shadow comparison runs, so the
        // comparison never sees a larger list.
        if (legacyMappings.size > MaximumLegacyMappingsPerProjection) {
            return PrincipalSessionContextProjectionDecision.Denied
        }
        if (
            catalog.compareLegacyShadow(identity, serverSelectedSpaceId, legacyMappings) !=
                PrincipalShadowOutcome.MATCH
        ) {
            return PrincipalSessionContextProjectionDecision.Denied
        }
        // A missing external reference, a resolution that is not Resolved, or a null context all
        // fall through to the elvis and deny.
        val authority = identity.externalIdentityReferenceOrNull()
            ?.let { catalog.resolve(it, identity.tenantId, serverSelectedSpaceId) }
            ?.let { (it as? PrincipalResolution.Resolved)?.context }
            ?: return PrincipalSessionContextProjectionDecision.Denied
        // The resolved context is checked again against the caller's tenant and the space the
        // server chose, so a catalog answer for another tenant or space is not projected.
        if (authority.tenantId != identity.tenantId || authority.spaceId != serverSelectedSpaceId) {
            return PrincipalSessionContextProjectionDecision.Denied
        }
        return PrincipalSessionContextProjectionDecision.Ready(
            context = authority.toWireProjection(),
            authority = authority,
        )
    }

    private fun PrincipalAccessContext.toWireProjection(): MessagingPrincipalContextDto =
        MessagingPrincipalContextDto(
            principalId = principalId,
            spaceId = spaceId,
            product = when (product) {
                SpaceProduct.Personal -> MessagingSpaceProduct.PERSONAL
                SpaceProduct.Corp -> MessagingSpaceProduct.CORP
            },
            edition = when (edition) {
                SpaceEdition.Personal -> MessagingSpaceEdition.PERSONAL
                SpaceEdition.SharedCloud -> MessagingSpaceEdition.SHARED_CLOUD
                SpaceEdition.Dedicated -> MessagingSpaceEdition.DEDICATED
                SpaceEdition.CustomerHosted ->
                    MessagingSpaceEdition.CUSTOMER_HOSTED
            },
            deploymentId = deploymentId,
            policyRevision = policyRevision,
            membershipRevision = membershipRevision,
            capabilities = capabilities.sorted().toSet(),
        )

    private companion object {
        const val MaximumLegacyMappingsPerProjection = 16
    }
}
