/*
 * Copy of a validated principal's tenant, space, product, deployment, revisions and capabilities,
 * carried by leases and push routes.
 */
package app.superchat.messaging.server

public data class ProfileContainerScope(
    public val tenantId: String,
    public val principalId: String,
    public val spaceId: String,
    public val product: SpaceProduct,
    public val edition: SpaceEdition,
    public val deploymentId: String,
    public val policyRevision: Long,
    public val membershipRevision: Long,
    public val capabilities: Set<String>,
)
