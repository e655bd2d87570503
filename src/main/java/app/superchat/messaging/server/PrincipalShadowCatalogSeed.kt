/*
 * Bundles one tenant's principals, bindings, spaces, memberships and legacy mappings, plus a
 * String-to-String map of expected personal spaces keyed by legacy user.
 */
package app.superchat.messaging.server

data class PrincipalShadowCatalogSeed(
    val tenantId: String,
    val principals: List<InternalPrincipal>,
    val bindings: List<PrincipalBinding>,
    val spaces: List<SpaceCatalogEntry>,
    val memberships: List<SpaceMembership>,
    val legacyMappings: List<LegacyPrincipalMapping>,
    val expectedPersonalSpacesByLegacyUser: Map<String, String>,
)
