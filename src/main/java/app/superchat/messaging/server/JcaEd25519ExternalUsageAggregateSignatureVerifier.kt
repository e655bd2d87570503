/*
 * Verifies an Ed25519 signature over an external usage aggregate, looking up the public key by
 * signing-key revision. Before any signature check it validates the digest format, bounds the
 * canonical payload to 1..4096 bytes, and requires SafetyReportPlatformDigest.sha256 of that
 * payload to equal the claimed digest. Any failed check or exception yields false.
 */
package app.superchat.messaging.server

import java.security.Signature
import java.util.Base64

class JcaEd25519ExternalUsageAggregateSignatureVerifier(
    config: ExternalUsageEd25519VerifierConfig = ExternalUsageEd25519VerifierConfig(),
) : UsageAggregateSignatureVerificationPort {
    private val enabled = config.enabled
    /**
     * If two configured keys share a revision, associateBy keeps the last one.
     */
    private val keysByRevision = config.keys.associateBy { it.signingKeyRevision }

    override fun verify(request: UsageAggregateSignatureVerificationRequest): Boolean {
        if (!enabled) return false
        val verificationKey = keysByRevision[request.signingKeyRevision] ?: return false
        if (!ExternalUsageAggregateDigest.matches(request.aggregateDigest)) return false

        val canonicalPayloadBytes = request.canonicalPayloadForVerification()
        if (canonicalPayloadBytes.size !in 1..ExternalUsageMaximumCanonicalPayloadBytes) return false
        if (SafetyReportPlatformDigest.sha256(canonicalPayloadBytes) != request.aggregateDigest) return false

        val canonicalSignature = decodeCanonicalSignature(request.signature) ?: return false
        return runCatching {
            val signature = Signature.getInstance(ExternalUsageEd25519Algorithm)
            signature.initVerify(verificationKey.publicKey)
            signature.update(canonicalPayloadBytes)
            signature.verify(canonicalSignature)
        }.getOrDefault(false)
    }

    private fun decodeCanonicalSignature(value: String): ByteArray? {
        if (!ExternalUsageEd25519SignatureBase64Url.matches(value)) return null
        val bytes = runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull() ?: return null
        if (bytes.size != ExternalUsageEd25519SignatureBytes) return null
        // Re-encoding rejects non-canonical strings: 86 characters carry 516 bits, so the last
        // four bits must be zero for the 64 decoded bytes to encode back to the same text.
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) != value) return null
        return bytes
    }
}
