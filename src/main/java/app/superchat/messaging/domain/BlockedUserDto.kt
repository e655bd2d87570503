package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * No field has a default, so a payload missing any field fails decoding.
 */
@Serializable
data class BlockedUserDto(
    val userId: String,
    val displayName: String,
    val createdAt: String,
)
