package app.superchat.messaging

import kotlinx.serialization.Serializable

/**
 * Request to claim KeyPackages.
 * requesterDeviceId: the device that is claiming the KeyPackages.
 * claimId: an identifier for this claim operation.
 */
@Serializable
data class ClaimKeyPackagesRequest(
    val requesterDeviceId: String,
    val claimId: String,
) {
    /**
     * The device check runs first, so if both fields are bad the error is device_id_invalid.
     * Returns this.
     */
    fun requireValid(): ClaimKeyPackagesRequest {
        require(deviceIdPattern.matches(requesterDeviceId)) { "device_id_invalid" }
        require(resourceIdPattern.matches(claimId)) { "key_package_claim_id_invalid" }
        return this
    }
}
