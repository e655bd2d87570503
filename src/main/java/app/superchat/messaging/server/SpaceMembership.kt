/*
 * Holds a principal's membership in a tenant's space; init rejects bad ids, a non-positive
 * revision or malformed capabilities.
 */
package app.superchat.messaging.server

data class SpaceMembership(
    val tenantId: String,
    val spaceId: String,
    val principalId: String,
    val revision: Long,
    val grantedCapabilities: Set<String>,
    val state: SpaceMembershipState = SpaceMembershipState.Active,
) {
    init {
        require(CatalogId.matches(tenantId) && CatalogId.matches(spaceId)) {
            "space_membership_scope_invalid"
        }
        require(PrincipalId.matches(principalId)) { "space_membership_principal_invalid" }
        require(revision > 0) { "space_membership_revision_invalid" }
        // An empty capability set passes, because all() holds when there are no elements.
        require(grantedCapabilities.all(Capability::matches)) { "space_membership_capability_invalid" }
    }
}
