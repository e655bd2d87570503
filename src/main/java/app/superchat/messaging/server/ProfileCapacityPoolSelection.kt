/*
 * Result of a successful pool selection; only code inside this module can construct it.
 */
package app.superchat.messaging.server

class ProfileCapacityPoolSelection internal constructor(
    val scope: ProfileContainerScope,
    val product: SpaceProduct,
    val resource: CapacityPoolResource,
    val poolId: CapacityPoolId,
    val topologyRevision: Long,
)
