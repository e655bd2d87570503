/*
 * Links a space to its tenant, deployment, product, pool and topology and policy revisions.
 */
package app.superchat.messaging.server

data class LiveKitCapacityBinding(
  val tenantId: String,
  val spaceId: String,
  val deploymentId: String,
  val product: SpaceProduct,
  val poolId: String,
  val topologyRevision: Long,
  val policyRevision: Long,
)
