/*
 * Carries one principal's resolved tenant, space, product, edition, deployment, policy and
 * membership revisions, and capability set.
 */
package app.superchat.messaging.server

data class PrincipalAccessContext(
    val tenantId: String,
    val spaceId: String,
    val principalId: String,
    val product: SpaceProduct,
    val edition: SpaceEdition,
    val deploymentId: String,
    val policyRevision: Long,
    val membershipRevision: Long,
    val capabilities: Set<String>,
)
