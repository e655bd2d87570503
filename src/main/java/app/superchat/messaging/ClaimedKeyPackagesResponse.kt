/*
 * Pairs a claim id with the device public bundles claimed under it.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class ClaimedKeyPackagesResponse(
    val claimId: String,
    val bundles: List<DevicePublicBundleDto>,
)
