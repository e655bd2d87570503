/*
 * Serializable carrier of a base64url challenge, tied to a request and device, that expires at an
 * epoch-seconds time.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class TrustedDeviceSessionChallengeDto(
    val requestId: String,
    val deviceId: String,
    val challengeBase64Url: String,
    val expiresAtEpochSeconds: Long,
)
