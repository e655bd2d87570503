/*
 * Builds an Ed25519 public key for checking usage signatures from a revision, a key id, an
 * algorithm name and base64url text. The private constructor means every instance comes through
 * from. That method checks the inputs in order and throws IllegalArgumentException with a fixed
 * code at the first failure. The key text must match a pattern, decode, re-encode without padding
 * to the identical text, and parse as an X.509-encoded Ed25519 key.
 */
package app.superchat.messaging.server

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class ExternalUsageEd25519VerificationKey private constructor(
    internal val signingKeyRevision: Long,
    internal val keyId: String,
    internal val publicKey: PublicKey,
) {
    /**
     * The key id and key bytes stay out of logs.
     */
    override fun toString(): String = "ExternalUsageEd25519VerificationKey"

    companion object {
        @Suppress("ThrowsCount")
        fun from(
            signingKeyRevision: Long,
            keyId: String,
            algorithm: String,
            publicKeyBase64Url: String,
        ): ExternalUsageEd25519VerificationKey {
            // A revision of 0 or below is refused, so a built key always carries a positive
            // revision.
            require(signingKeyRevision > 0L) { "external_usage_signature_key_revision_invalid" }
            require(ExternalUsageVerificationKeyId.matches(keyId)) { "external_usage_signature_key_id_invalid" }
            require(algorithm == "Ed25519") { "external_usage_signature_algorithm_invalid" }
            require(ExternalUsagePublicKeyBase64Url.matches(publicKeyBase64Url)) {
                "external_usage_signature_public_key_invalid"
            }
            // Even after the pattern check, the decoder can still throw, so its exception becomes
            // the same invalid-key code instead of escaping.
            val decoded = runCatching { Base64.getUrlDecoder().decode(publicKeyBase64Url) }.getOrNull()
                ?: throw IllegalArgumentException("external_usage_signature_public_key_invalid")
            // The key text must be the unpadded canonical encoding of its bytes.
            require(
                Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == publicKeyBase64Url,
            ) { "external_usage_signature_public_key_non_canonical" }
            // The bytes must form an X.509 SubjectPublicKeyInfo, so a bare 32-byte raw key fails
            // here, and any provider error maps to invalid.
            val publicKey = runCatching {
                KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(decoded))
            }.getOrNull()
                ?: throw IllegalArgumentException("external_usage_signature_public_key_invalid")
            return ExternalUsageEd25519VerificationKey(signingKeyRevision, keyId, publicKey)
        }
    }
}
