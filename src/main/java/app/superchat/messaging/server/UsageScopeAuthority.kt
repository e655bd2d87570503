/*
 * Flattens a profile capacity pool selection into the fixed set of fields that identify a usage
 * scope. The constructor is private, and the shown code builds instances only through from. That
 * method takes product, pool id, resource and topology revision from the selection itself, and the
 * remaining fields from its scope.
 */
package app.superchat.messaging.server

class UsageScopeAuthority private constructor(
    val tenantId: String,
    val spaceId: String,
    val product: SpaceProduct,
    val edition: SpaceEdition,
    val deploymentId: String,
    val poolId: String,
    val resource: CapacityPoolResource,
    val policyRevision: Long,
    val topologyRevision: Long,
) {
    companion object {
        fun from(selection: ProfileCapacityPoolSelection): UsageScopeAuthority = UsageScopeAuthority(
            tenantId = selection.scope.tenantId,
            spaceId = selection.scope.spaceId,
            product = selection.product,
            edition = selection.scope.edition,
            deploymentId = selection.scope.deploymentId,
            poolId = selection.poolId.value,
            resource = selection.resource,
            policyRevision = selection.scope.policyRevision,
            topologyRevision = selection.topologyRevision,
        )
    }
}
