/*
 * Serializable web-push unsubscribe payload: web session, browser installation and expected
 * generation.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class WebPushUnsubscribeRequest(
    val webSessionId: String,
    val browserInstallationId: String,
    val expectedGeneration: Long,
)
