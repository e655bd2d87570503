/*
 * Serializable payload pairing a target room id with a client message id.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ForwardMessageRequest(
    val targetRoomId: String,
    val clientMessageId: String,
)
