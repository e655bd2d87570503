/*
 * Serializable record of one registered device: its owner, protocol, lifetime in epoch seconds,
 * optional revocation time (null when absent) and available key package count.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistryEntryDto(
    val userId: String,
    val deviceId: String,
    val protocol: String,
    val createdAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
    val revokedAtEpochSeconds: Long? = null,
    val availableKeyPackageCount: Int,
)
