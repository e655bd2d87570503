/*
 * Immutable privacy center screen snapshot; every field defaults to an empty, unloaded value.
 */
package app.superchat

import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.PrivacyRequestDto

/**
 * ItemContent disables its unblock button whenever mutationKey is non-null.
 */
internal data class AndroidPrivacyCenterState(
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val mutationKey: String? = null,
    val phoneDiscoverable: Boolean = false,
    val phoneDiscoverabilityKnown: Boolean = false,
    val blockedUsers: List<BlockedUserDto> = emptyList(),
    val requests: List<PrivacyRequestDto> = emptyList(),
    val errorMessage: String? = null,
)
