/*
 * One serializable page of room media messages with optional cursor and server time.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Missing optional fields decode as null through their defaults.
 */
@Serializable
data class RoomMediaPage(
    val messages: List<RoomMediaMessageDto>,
    val nextCursor: String? = null,
    val serverNowEpochSeconds: Long? = null,
)
