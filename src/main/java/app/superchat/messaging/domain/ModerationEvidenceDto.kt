/*
 * Holds one message recorded as moderation evidence, serializable with kotlinx.serialization,
 * where only contentEnvelope may be absent from input and then defaults to null.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ModerationEvidenceDto(
    val sequence: Int,
    val roomId: String,
    val messageId: String,
    val authorUserId: String,
    val authorDisplayName: String,
    val text: String,
    val contentEnvelope: String? = null,
    val messageCreatedAt: String
)
