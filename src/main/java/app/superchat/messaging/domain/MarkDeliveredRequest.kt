/*
 * Serializable request body holding a single message id and nothing else.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class MarkDeliveredRequest(
    val messageId: String,
)
