package app.superchat

import kotlinx.serialization.Serializable

/**
 * A device session ready to complete: the request, the device, the fresh session token and the
 * device's signature over the challenge and that token. Stored before completion, so a retry
 * resends the same values.
 */
@Serializable
internal data class TrustedDevicePreparedSession(
    val requestId: String,
    val deviceId: String,
    val sessionToken: String,
    val signatureBase64Url: String,
)
