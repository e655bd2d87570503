/*
 * Serializable match record whose existingDirectRoomId may be omitted and then defaults to null.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ContactDiscoveryMatch(
    val lookupId: String,
    val userId: String,
    val displayName: String,
    val existingDirectRoomId: String? = null
)
