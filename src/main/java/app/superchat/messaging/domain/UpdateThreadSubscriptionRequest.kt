/*
 * Serializable request payload holding only the Boolean subscribed flag, with no other fields.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class UpdateThreadSubscriptionRequest(
    val subscribed: Boolean,
)
