package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * What the server tells of a blocked user's account; the phone number only where it may be shown.
 */
@Serializable
data class BlockedUserAccountFacts(
    val username: String,
    val phoneNumber: String? = null,
)
