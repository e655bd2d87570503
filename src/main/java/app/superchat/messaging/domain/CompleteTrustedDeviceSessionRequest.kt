/*
 * Kotlinx-serializable payload holding a request ID, device ID, session token and
 * base64url-encoded signature string.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CompleteTrustedDeviceSessionRequest(
    val requestId: String,
    val deviceId: String,
    val sessionToken: String,
    val signatureBase64Url: String,
)
