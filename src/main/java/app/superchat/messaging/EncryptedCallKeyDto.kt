/*
 * Serializable call media key record; requireValid rejects bad fields with
 * IllegalArgumentException codes and returns the instance.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedCallKeyDto(val callId: String, val keyId: Long, val conversationEpoch: Long, val wrappedMediaKeyBase64Url: String) {
    fun requireValid(): EncryptedCallKeyDto = apply {
        require(callId.length in 8..256) { "call_key_call_id_invalid" }
        // keyId may be zero, but the epoch must be at least 1.
        require(keyId >= 0 && conversationEpoch > 0) { "call_key_epoch_invalid" }
        require(wrappedMediaKeyBase64Url.length in 22..4096 && base64UrlPattern.matches(wrappedMediaKeyBase64Url)) { "call_key_payload_invalid" }
    }
}
