package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * One emoji's reactions on a message: how many members reacted, and whether the caller is one.
 */
@Serializable
data class ReactionDto(
    val emoji: String,
    val count: Int,
    val reactedByMe: Boolean = false,
)
