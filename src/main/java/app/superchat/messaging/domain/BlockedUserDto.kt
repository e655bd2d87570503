package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * The first three fields have no default, so a payload missing any of them fails decoding.
 */
@Serializable
data class BlockedUserDto(
    val userId: String,
    val displayName: String,
    val createdAt: String,
    val accountFacts: BlockedUserAccountFacts? = null,
    val hasActiveCall: Boolean = false,
) {
    /** The name a blocked-user row shows; a blank display name falls back to the user id. */
    val displayLabel: String
        get() = displayName.ifBlank { userId }
}
