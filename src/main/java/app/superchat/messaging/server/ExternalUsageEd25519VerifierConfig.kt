/*
 * Verifier settings are checked at construction: there are at most 16 keys, enabling requires at
 * least one key, and no two keys may share a revision or an id.
 */
package app.superchat.messaging.server

data class ExternalUsageEd25519VerifierConfig(
    val enabled: Boolean = false,
    val keys: List<ExternalUsageEd25519VerificationKey> = emptyList(),
) {
    init {
        require(keys.size <= 16) { "external_usage_signature_key_limit_invalid" }
        require(!enabled || keys.isNotEmpty()) { "external_usage_signature_keys_required" }
        require(keys.map { it.signingKeyRevision }.distinct().size == keys.size) {
            "external_usage_signature_key_revision_ambiguous"
        }
        require(keys.map { it.keyId }.distinct().size == keys.size) {
            "external_usage_signature_key_id_ambiguous"
        }
    }

    /**
     * Distinct revisions make the count 0 or 1, so this returns true only when the verifier is
     * enabled and the positive revision is configured.
     */
    fun authorizesRevision(signingKeyRevision: Long): Boolean =
        enabled && signingKeyRevision > 0L && keys.count { it.signingKeyRevision == signingKeyRevision } == 1
}
