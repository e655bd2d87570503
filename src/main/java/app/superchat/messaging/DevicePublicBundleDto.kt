/*
 * Checks a serialized public device bundle field by field against format, algorithm and time
 * limits before use. Callers must pass the current epoch seconds, and the first failing check
 * throws IllegalArgumentException carrying a short error code.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class DevicePublicBundleDto(
    val userId: String,
    val deviceId: String,
    val keyPackageId: String,
    val protocol: String = "mls10",
    val credentialBase64Url: String,
    val keyPackageBase64Url: String,
    val deviceSigningPublicKeyBase64Url: String,
    val signatureAlgorithm: String = "ecdsa-p256-sha256",
    val bundleSignatureBase64Url: String,
    val createdAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
) {
    /**
     * Returns the same instance so it can be chained after decoding; checks run in order, so the
     * reported code is that of the first failure.
     */
    fun requireValid(nowEpochSeconds: Long): DevicePublicBundleDto {
        require(userId.isNotBlank() && userId.length <= 256) { "device_user_invalid" }
        require(deviceIdPattern.matches(deviceId)) { "device_id_invalid" }
        require(resourceIdPattern.matches(keyPackageId)) { "device_key_package_id_invalid" }
        require(protocol == "mls10") { "device_protocol_unsupported" }
        requireBase64(credentialBase64Url, "device_credential_invalid")
        requireBase64(keyPackageBase64Url, "device_key_package_invalid")
        require(deviceSigningPublicKeyBase64Url.length in 80..512 &&
            base64UrlPattern.matches(deviceSigningPublicKeyBase64Url)) { "device_signing_public_key_invalid" }
        require(signatureAlgorithm == "ecdsa-p256-sha256") { "device_signature_algorithm_unsupported" }
        requireBase64(bundleSignatureBase64Url, "device_signature_invalid")
        // Creation may lie up to 300 seconds past now, while expiry must be strictly later than
        // now.
        require(createdAtEpochSeconds >= 0L &&
            createdAtEpochSeconds <= nowEpochSeconds + 5L * 60L &&
            expiresAtEpochSeconds > nowEpochSeconds) { "device_bundle_expired" }
        val lifetime = expiresAtEpochSeconds - createdAtEpochSeconds
        // The upper bound is 7,776,000 seconds (90 days), so created 0 with expiry 7,776,001
        // fails.
        require(lifetime in 1L..90L * 24L * 60L * 60L) { "device_bundle_lifetime_invalid" }
        return this
    }

    private fun requireBase64(value: String, error: String) {
        // Shared length window of 22 to 262,144 characters for the encoded fields.
        require(value.length in 22..262_144 && base64UrlPattern.matches(value)) { error }
    }
}
