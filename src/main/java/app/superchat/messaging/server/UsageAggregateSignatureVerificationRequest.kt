package app.superchat.messaging.server

class UsageAggregateSignatureVerificationRequest(
    val aggregateDigest: String,
    val signature: String,
    val signingKeyRevision: Long,
    canonicalPayload: ByteArray,
) {
    /**
     * Copied on the way in and out, so changes to the caller's array never alter the verified
     * bytes.
     */
    private val canonicalPayload: ByteArray = canonicalPayload.copyOf()

    /** Module-internal access to a copy of the payload for verification adapters. */
    internal fun canonicalPayloadForVerification(): ByteArray = canonicalPayload.copyOf()

    /**
     * Leaves out the digest, signature and payload.
     */
    override fun toString(): String = "UsageAggregateSignatureVerificationRequest"
}
