/*
 * Serializable web push capability settings; the provider and byte limit take their defaults when
 * absent from decoded input.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class WebPushCapabilityDto(
    val provider: String = "web_push",
    val vapidPublicKeyBase64Url: String,
    val maximumSubscriptionBytes: Int = 8192,
)
