/*
 * Serializable value pairing a request id with an expiry time in Unix epoch seconds.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class TrustedDeviceSessionTokenDto(
    val requestId: String,
    val expiresAtEpochSeconds: Long
)
