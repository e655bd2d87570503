/*
 * Pairs a user ID with account and local display names and an optional direct room ID that
 * defaults to null.
 */
package app.superchat

data class DiscoveredContact(
    val userId: String,
    val accountDisplayName: String,
    val localDisplayName: String,
    val existingDirectRoomId: String? = null,
)
