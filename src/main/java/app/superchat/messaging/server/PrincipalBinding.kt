/*
 * Maps an external identity to a tenant principal, with a binding state and a revision.
 */
package app.superchat.messaging.server

data class PrincipalBinding(
    val tenantId: String,
    val reference: ExternalIdentityReference,
    val principalId: String,
    val state: PrincipalBindingState,
    val revision: Long,
) {
    /**
     * Construction throws IllegalArgumentException when an id fails its pattern or the revision is
     * not positive.
     */
    init {
        require(CatalogId.matches(tenantId)) { "principal_binding_tenant_invalid" }
        require(PrincipalId.matches(principalId)) { "principal_binding_principal_invalid" }
        require(revision > 0) { "principal_binding_revision_invalid" }
    }
}
