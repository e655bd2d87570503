/*
 * Holds message content as either plaintext or an MLS payload according to mode; requireValid
 * rejects both-or-neither combinations and, for encrypted mode, delegates to the payload's own
 * checks.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

/**
 * XOR of [plaintext] and [encrypted], selected by [mode].
 */
@Serializable
public data class MessageContentEnvelopeDto(
    val mode: MessageSecurityModeDto,
    val plaintext: String? = null,
    val encrypted: EncryptedMessageDto? = null,
) {
    /**
     * Enforce the XOR invariant on the wire.
     */
    public fun requireValid(): MessageContentEnvelopeDto {
        when (mode) {
            MessageSecurityModeDto.STANDARD -> {
                // Only null is rejected, so an empty plaintext string passes.
                require(plaintext != null) { "standard_plaintext_required" }
                require(encrypted == null) { "standard_encrypted_payload_forbidden" }
            }

            MessageSecurityModeDto.END_TO_END_ENCRYPTED -> {
                require(plaintext == null) { "e2ee_plaintext_forbidden" }
                require(encrypted != null) { "e2ee_payload_required" }
                // After the preceding require, encrypted is smart-cast non-null; nested failures
                // surface with e2ee error codes.
                encrypted.requireValid()
            }
        }
        return this
    }
}
