/*
 * Serves principal shadow reads from a fixed list of seeds. It picks the request tenant's seed and
 * the legacy user's expected personal space, then returns them with the catalog rows and legacy
 * mappings narrowed to that tenant and user.
 */
package app.superchat.messaging.server

class InMemoryPrincipalShadowStore(
    seeds: List<PrincipalShadowCatalogSeed>,
) : PrincipalShadowStore {
    private val seeds = seeds.toList()

    override suspend fun load(request: PrincipalShadowReadRequest): PrincipalShadowRead? {
        // singleOrNull yields null when no seed or more than one seed has this tenant, so
        // duplicate tenant seeds make every read for that tenant return null.
        val seed = seeds.singleOrNull { it.tenantId == request.tenantId } ?: return null
        // A user with no expected personal space gets null, even when legacy mappings exist for
        // them.
        val space = seed.expectedPersonalSpacesByLegacyUser[request.legacyUserId] ?: return null
        val mappings = seed.legacyMappings.filter {
            it.tenantId == request.tenantId && it.legacyUserId == request.legacyUserId
        }
        val catalog = PrincipalCatalogSnapshot(
            principals = seed.principals.filter { it.tenantId == request.tenantId },
            bindings = seed.bindings.filter { it.tenantId == request.tenantId },
            spaces = seed.spaces.filter { it.tenantId == request.tenantId },
            memberships = seed.memberships.filter { it.tenantId == request.tenantId },
        )
        return PrincipalShadowRead(expectedSpaceId = space, catalog = catalog, legacyMappings = mappings)
    }
}
