/*
 * Serializable payload naming an emoji and a reacted flag, which defaults to true when omitted.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ToggleReactionRequest(
    val emoji: String,
    val reacted: Boolean = true,
)
