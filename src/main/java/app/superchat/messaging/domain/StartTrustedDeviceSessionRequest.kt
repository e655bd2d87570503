/*
 * Serializable request that pairs a request identifier with a device identifier.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class StartTrustedDeviceSessionRequest(
    val requestId: String,
    val deviceId: String,
)
