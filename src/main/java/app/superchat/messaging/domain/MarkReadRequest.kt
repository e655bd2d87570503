/*
 * Serializable payload whose single field is the id of the message to mark as read.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadRequest(
    val messageId: String,
)
