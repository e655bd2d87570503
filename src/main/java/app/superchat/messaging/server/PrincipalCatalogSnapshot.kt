/*
 * Holds read-only lists of principals, identity bindings, spaces and memberships, and answers
 * access questions from them without changing them. resolve walks from an external identity to an
 * active binding, then an active principal, an active space and an active membership in one
 * tenant, and denies when any step finds no row or more than one. canProvisionBinding checks a new
 * binding against the existing principals and bindings. activeSeatCount counts a space's active
 * members only while the catalog still matches a scope built from an earlier resolution.
 */
package app.superchat.messaging.server

class PrincipalCatalogSnapshot(
    private val principals: List<InternalPrincipal>,
    private val bindings: List<PrincipalBinding>,
    private val spaces: List<SpaceCatalogEntry>,
    private val memberships: List<SpaceMembership>,
) {
    /**
     * True only when each of the four lists has at most 32 rows and every space and membership
     * carries at most 64 capabilities; for example, 33 bindings fail.
     */
    internal fun isWithinSessionProjectionBounds(): Boolean =
        principals.size <= MaximumSessionProjectionRowsPerKind &&
            bindings.size <= MaximumSessionProjectionRowsPerKind &&
            spaces.size <= MaximumSessionProjectionRowsPerKind &&
            memberships.size <= MaximumSessionProjectionRowsPerKind &&
            spaces.all { it.availableCapabilities.size <= MaximumSessionProjectionCapabilitiesPerRow } &&
            memberships.all { it.grantedCapabilities.size <= MaximumSessionProjectionCapabilitiesPerRow }

    fun resolve(
        reference: ExternalIdentityReference,
        tenantId: String,
        requestedSpaceId: String,
    ): PrincipalResolution {
        // Ids that fail CatalogId are denied before any list is scanned.
        if (!CatalogId.matches(tenantId) || !CatalogId.matches(requestedSpaceId)) return PrincipalResolution.Denied
        // singleOrNull returns null both when nothing matches and when two active bindings share
        // the reference, so a duplicate denies access instead of picking one of them.
        val binding = bindings.singleOrNull {
            it.tenantId == tenantId &&
                it.reference == reference &&
                it.state == PrincipalBindingState.Active
        } ?: return PrincipalResolution.Denied
        val principal = principals.singleOrNull {
            it.tenantId == tenantId &&
                it.principalId == binding.principalId &&
                it.state == PrincipalState.Active
        } ?: return PrincipalResolution.Denied
        val space = spaces.singleOrNull {
            it.tenantId == tenantId &&
                it.spaceId == requestedSpaceId &&
                it.state == SpaceState.Active
        } ?: return PrincipalResolution.Denied
        val membership = memberships.singleOrNull {
            it.tenantId == tenantId &&
                it.spaceId == requestedSpaceId &&
                it.principalId == principal.principalId &&
                it.state == SpaceMembershipState.Active
        } ?: return PrincipalResolution.Denied
        // A membership that grants a capability the space lacks denies the whole resolution
        // instead of being trimmed; for example, granted {a,b} against available {a}.
        if (!space.availableCapabilities.containsAll(membership.grantedCapabilities)) return PrincipalResolution.Denied
        // The product, edition, deployment, policy revision and membership revision copied here
        // are what activeSeatCount later compares against the scope.
        return PrincipalResolution.Resolved(
            PrincipalAccessContext(
                tenantId = tenantId,
                spaceId = requestedSpaceId,
                principalId = principal.principalId,
                product = space.product,
                edition = space.edition,
                deploymentId = space.deploymentId,
                policyRevision = space.policyRevision,
                membershipRevision = membership.revision,
                capabilities = membership.grantedCapabilities.sorted().toSet(),
            ),
        )
    }

    fun canProvisionBinding(candidate: PrincipalBinding): Boolean {
        // Only a new binding, active and at revision 1, can be provisioned.
        if (candidate.state != PrincipalBindingState.Active || candidate.revision != 1L) return false
        val hasExactlyOneActivePrincipal = principals.count {
            it.tenantId == candidate.tenantId &&
                it.principalId == candidate.principalId &&
                it.state == PrincipalState.Active
        } == 1
        if (!hasExactlyOneActivePrincipal) return false
        // Any existing binding for the same tenant and reference blocks provisioning, whatever its
        // state, so an inactive binding's reference cannot be bound again.
        return bindings.none {
            it.tenantId == candidate.tenantId && it.reference == candidate.reference
        }
    }

    /**
     * Returns null instead of a count whenever the scope no longer matches the catalog exactly.
     */
    internal fun activeSeatCount(selection: ProfileCapacityPoolSelection): Long? {
        // Only API pools are counted here; any other resource gives null.
        if (selection.resource != CapacityPoolResource.API) return null
        val selectedScope = selection.scope
        val selectedSpace = spaces.singleOrNull {
            it.tenantId == selectedScope.tenantId &&
                it.spaceId == selectedScope.spaceId &&
                it.state == SpaceState.Active
        } ?: return null
        // If any space field recorded in the scope has changed since resolution, the scope is
        // stale and no count is given.
        if (
            selectedSpace.product != selectedScope.product ||
            selectedSpace.edition != selectedScope.edition ||
            selectedSpace.deploymentId != selectedScope.deploymentId ||
            selectedSpace.policyRevision != selectedScope.policyRevision
        ) return null
        val activeMemberships = memberships.filter {
            it.tenantId == selectedScope.tenantId &&
                it.spaceId == selectedScope.spaceId &&
                it.state == SpaceMembershipState.Active
        }
        // A space with no active members gives null, not 0.
        if (activeMemberships.isEmpty()) return null
        // Each principal may hold at most one active membership in the space.
        if (activeMemberships.groupingBy { it.principalId }.eachCount().any { it.value != 1 }) return null
        if (
            activeMemberships.any {
                !selectedSpace.availableCapabilities.containsAll(it.grantedCapabilities)
            }
        ) {
            return null
        }
        val activePrincipalIds = activeMemberships.mapTo(mutableSetOf()) { it.principalId }
        val activePrincipals = principals.filter {
            it.tenantId == selectedScope.tenantId &&
                it.state == PrincipalState.Active &&
                it.principalId in activePrincipalIds
        }
        // Each active membership must have an active principal; three memberships with only two
        // active principals give null.
        if (activePrincipals.size != activeMemberships.size) return null
        if (activePrincipals.map { it.principalId }.toSet().size != activePrincipals.size) return null
        // The scope's own principal must still hold an active membership in the space.
        val selectedMembership = activeMemberships.singleOrNull {
            it.principalId == selectedScope.principalId
        } ?: return null
        // A revision bump or a change in granted capabilities since resolution invalidates the
        // scope; set equality ignores order here.
        if (
            selectedMembership.revision != selectedScope.membershipRevision ||
            selectedMembership.grantedCapabilities.sorted().toSet() != selectedScope.capabilities
        ) {
            return null
        }
        // Seats equal the active memberships, so five members give 5L.
        return activeMemberships.size.toLong()
    }

    private companion object {
        const val MaximumSessionProjectionRowsPerKind = 32

        const val MaximumSessionProjectionCapabilitiesPerRow = 64
    }
}
