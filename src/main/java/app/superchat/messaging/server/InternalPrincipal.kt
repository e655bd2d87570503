/*
 * Identifies a principal within a tenant and throws on construction when either id fails its
 * format check; state defaults to Active.
 */
package app.superchat.messaging.server

data class InternalPrincipal(
    val tenantId: String,
    val principalId: String,
    val state: PrincipalState = PrincipalState.Active,
) {
    init {
        require(CatalogId.matches(tenantId)) { "principal_tenant_id_invalid" }
        require(PrincipalId.matches(principalId)) { "principal_id_invalid" }
    }
}
