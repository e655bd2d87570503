/*
 * Serializable record pairing a member's user id with a display name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class MemberSeed(
    val userId: String,
    val displayName: String,
)
