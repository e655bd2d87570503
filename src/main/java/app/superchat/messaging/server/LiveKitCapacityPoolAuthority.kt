package app.superchat.messaging.server

/**
 * Authority scope of a LiveKit capacity pool.
 */
class LiveKitCapacityPoolAuthority(
  internal val tenantId: String,
  internal val product: SpaceProduct,
  internal val deploymentId: String,
  internal val poolId: String,
  internal val capacityClass: LiveKitCapacityClass,
  internal val environment: LiveKitCapacityEnvironment,
  internal val policyRevision: Long,
  internal val managedRecorderReady: Boolean,
)
