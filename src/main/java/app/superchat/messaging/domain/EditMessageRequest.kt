/*
 * Serializable edit payload carrying new text; a missing envelope decodes as null and missing
 * mentions as an empty list.
 */
package app.superchat.messaging.domain

import app.superchat.messaging.MessageContentEnvelopeDto
import kotlinx.serialization.Serializable

@Serializable
data class EditMessageRequest(
    val text: String,
    val contentEnvelope: MessageContentEnvelopeDto? = null,
    val mentions: List<MentionDto> = emptyList(),
)
