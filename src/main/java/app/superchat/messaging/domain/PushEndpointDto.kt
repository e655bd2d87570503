/*
 * Describes one device's push registration: which provider delivers to it, and whether push and
 * previews are enabled.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class PushEndpointDto(
    val deviceId: String,
    val provider: PushProvider,
    val enabled: Boolean,
    val previewEnabled: Boolean,
)
