/*
 * Serializable wire record for one MLS ciphertext from a sender device; requireValid throws
 * IllegalArgumentException carrying a short error code on the first failed check, otherwise
 * returns the same instance for chaining.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

/**
 * MLS 1.0 ciphertext carried end-to-end encrypted.
 */
@Serializable
public data class EncryptedMessageDto(
    val wireVersion: Int = 2,
    val cryptoProtocol: String = "mls10",
    val senderDeviceId: String,
    val mlsMessageBase64Url: String,
) {
    public fun requireValid(): EncryptedMessageDto {
        // Defaults satisfy these two checks, so payloads omitting the fields pass.
        require(wireVersion == 2) { "e2ee_wire_version_unsupported" }
        require(cryptoProtocol == "mls10") { "e2ee_crypto_protocol_unsupported" }
        require(deviceIdPattern.matches(senderDeviceId)) { "e2ee_sender_device_invalid" }
        // Length counts base64url characters: a 21-character string fails even when the pattern
        // matches.
        require(mlsMessageBase64Url.matches(base64UrlPattern) && mlsMessageBase64Url.length in 22..1_400_000) {
            "e2ee_mls_message_invalid"
        }
        return this
    }
}
