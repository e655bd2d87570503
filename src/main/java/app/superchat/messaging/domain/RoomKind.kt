/*
 * Serializable enum naming the four kinds a room can have.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
public enum class RoomKind {
    Direct,
    Group,
    Bot,
    Hotline,
}
