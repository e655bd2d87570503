/*
 * Kotlinx-serializable request carrying an action request id and a signature, both plain strings.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ApproveTrustedDeviceRequest(
    val actionRequestId: String,
    val signatureBase64Url: String,
)
