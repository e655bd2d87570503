/*
 * Seals and opens byte payloads with AES-GCM so a sealed blob opens only under the same key and
 * binding. Call seal to produce an envelope. open checks length, version and the clear digest,
 * then lets GCM authenticate header and ciphertext, then checks the inner digest.
 */
package app.superchat

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM envelope bound to a canonical binding:
 * version (1) | SHA-256 of the binding (32) | IV (12) | ciphertext of digest and plaintext | tag (16).
 * The digest stands in the clear, so a file of another binding is refused before decrypting, and
 * again inside the ciphertext, so only the key can vouch for it. An empty plaintext gives 93 bytes.
 */
internal object MlsVaultEnvelope {
    fun seal(plaintext: ByteArray, binding: ByteArray, key: SecretKey): ByteArray {
        require(binding.isNotEmpty()) { "mls_vault_binding_invalid" }
        val digest = MessageDigest.getInstance("SHA-256").digest(binding)
        // The key store picks the IV, since the key requires randomized encryption.
        val cipher = Cipher.getInstance(CipherTransformation)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        require(iv.size == IvBytes) { "mls_vault_cipher_output_invalid" }
        // The header doubles as GCM associated data, so changing the version, digest or IV fails
        // the tag check.
        val header = ByteBuffer.allocate(HeaderBytes).put(Version).put(digest).put(iv).array()
        cipher.updateAAD(header)
        // The digest is prefixed inside the ciphertext, giving open a key-vouched copy to compare
        // after decryption.
        val ciphertext = cipher.doFinal(digest + plaintext)
        return header + ciphertext
    }

    /**
     * A wrong binding, version, key or any changed byte throws; nothing is returned half-checked.
     */
    fun open(envelope: ByteArray, binding: ByteArray, key: SecretKey): ByteArray {
        // 93 bytes is exactly an empty-plaintext envelope, so every slice below stays in range.
        require(envelope.size >= MinimumEnvelopeBytes) { "mls_vault_envelope_truncated" }
        require(envelope[0] == Version) { "mls_vault_envelope_version_unsupported" }
        val digest = MessageDigest.getInstance("SHA-256").digest(binding)
        // Constant-time comparison; a mismatch throws before the cipher is even initialized.
        require(MessageDigest.isEqual(envelope.copyOfRange(1, 1 + DigestBytes), digest)) {
            "mls_vault_binding_mismatch"
        }
        val cipher = Cipher.getInstance(CipherTransformation)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(TagBits, envelope, 1 + DigestBytes, IvBytes),
        )
        cipher.updateAAD(envelope, 0, HeaderBytes)
        // doFinal throws on a wrong key or any altered byte, so decrypted exists only after a
        // valid tag.
        val decrypted = cipher.doFinal(envelope, HeaderBytes, envelope.size - HeaderBytes)
        try {
            require(MessageDigest.isEqual(decrypted.copyOfRange(0, DigestBytes), digest)) {
                "mls_vault_binding_mismatch"
            }
            return decrypted.copyOfRange(DigestBytes, decrypted.size)
        } finally {
            // Wipes the buffer holding digest and plaintext; the returned plaintext is a separate
            // copy made by copyOfRange.
            decrypted.fill(0)
        }
    }

    private const val CipherTransformation = "AES/GCM/NoPadding"
    private const val Version: Byte = 1
    private const val DigestBytes = 32
    private const val IvBytes = 12
    private const val TagBits = 128
    private const val HeaderBytes = 1 + DigestBytes + IvBytes
    private const val MinimumEnvelopeBytes = HeaderBytes + DigestBytes + TagBits / 8
}
