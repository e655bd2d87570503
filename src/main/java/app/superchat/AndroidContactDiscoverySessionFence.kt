/*
 * Captures session identity values that a discovery response must match.
 */
package app.superchat

data class AndroidContactDiscoverySessionFence(
    val authenticationEpoch: Long,
    val tenantId: String,
    val userId: String,
    val sessionMarker: Any,
    val deviceId: String,
)
