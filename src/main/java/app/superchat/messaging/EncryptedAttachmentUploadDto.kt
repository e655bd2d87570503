/*
 * Serializable encrypted-attachment upload record; requireValid checks all five fields in order,
 * throws IllegalArgumentException carrying a short code at the first failure, and returns the
 * instance for chaining.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedAttachmentUploadDto(
    val uploadId: String,
    val encryptedSizeBytes: Long,
    val chunkSizeBytes: Int = 262144,
    val ciphertextSha256Base64Url: String,
    val contentType: String = "application/vnd.superchat.encrypted",
) {
    fun requireValid(maxEncryptedBytes: Long): EncryptedAttachmentUploadDto = apply {
        require(uploadId.length in 8..256) { "encrypted_attachment_id_invalid" }
        require(encryptedSizeBytes in 1..maxEncryptedBytes) { "encrypted_attachment_size_invalid" }
        // Default 262144 (256 KiB) fits this 64 KiB to 1 MiB range.
        require(chunkSizeBytes in 65536..1048576) { "encrypted_attachment_chunk_invalid" }
        require(contentType == "application/vnd.superchat.encrypted") { "encrypted_attachment_type_invalid" }
        // 43 is the unpadded base64url length of a 32-byte SHA-256 digest.
        require(ciphertextSha256Base64Url.length == 43 && base64UrlPattern.matches(ciphertextSha256Base64Url)) { "encrypted_attachment_hash_invalid" }
    }
}
