/*
 * Serializable payload for registering a device for push; when decoding, a missing provider
 * becomes Fcm and a missing previewEnabled becomes false.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class RegisterPushEndpointRequest(
    val deviceId: String,
    val provider: PushProvider = PushProvider.Fcm,
    val installationId: String,
    val previewEnabled: Boolean = false,
)
