/*
 * Serializable request body carrying a single required title string.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class UpdateRoomRequest(
    val title: String,
)
