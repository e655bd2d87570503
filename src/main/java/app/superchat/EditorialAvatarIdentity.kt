/*
 * Internal value pairing a user ID with a display name; data-class equality compares both fields.
 */
package app.superchat

internal data class EditorialAvatarIdentity(
    val userId: String,
    val displayName: String,
)
