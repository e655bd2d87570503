package app.superchat.messaging

import kotlinx.serialization.Serializable

/**
 * Corporate single sign-on offered by the service; absent from the startup policy it reads as
 * disabled.
 */
@Serializable
data class MessagingCorporateSsoDto(
    val enabled: Boolean = false,
)
