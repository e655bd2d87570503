/*
 * Serializable record pairing a web session id and a browser installation id with an expiry time
 * in epoch seconds.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class MessagingWebSessionBindingDto(val webSessionId: String, val browserInstallationId: String, val expiresAtEpochSeconds: Long)
