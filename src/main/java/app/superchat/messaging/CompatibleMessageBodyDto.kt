/*
 * Carries a message body as legacy text plus an optional content envelope, and checks that the two
 * agree.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class CompatibleMessageBodyDto(
    val text: String = "",
    val contentEnvelope: MessageContentEnvelopeDto? = null,
) {
    /**
     * A body without an envelope passes unchecked; otherwise the envelope validates itself first.
     */
    fun requireValid(): CompatibleMessageBodyDto {
        val envelope = contentEnvelope ?: return this
        envelope.requireValid()
        // In standard mode the text must equal the envelope plaintext; in encrypted mode the text
        // must be empty.
        when (envelope.mode) {
            MessageSecurityModeDto.STANDARD -> require(text == envelope.plaintext) { "standard_legacy_text_mismatch" }
            MessageSecurityModeDto.END_TO_END_ENCRYPTED -> require(text.isEmpty()) { "e2ee_legacy_text_must_be_empty" }
        }
        return this
    }
}
