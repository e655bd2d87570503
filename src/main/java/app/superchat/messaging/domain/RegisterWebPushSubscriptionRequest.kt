/*
 * Serializable web push subscription holding the endpoint, the base64url p256dh and auth keys, and
 * the session, installation and expected generation; decoding requires every field.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class RegisterWebPushSubscriptionRequest(
    val webSessionId: String,
    val browserInstallationId: String,
    val endpoint: String,
    val p256dhBase64Url: String,
    val authBase64Url: String,
    val expectedGeneration: Long,
)
