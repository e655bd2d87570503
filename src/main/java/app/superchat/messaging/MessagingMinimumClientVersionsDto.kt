package app.superchat.messaging

import kotlinx.serialization.Serializable

/**
 * Lowest client versions the service accepts. A missing android version means no version gate.
 */
@Serializable
data class MessagingMinimumClientVersionsDto(
    val android: String? = null,
)
