/*
 * Immutable record of one stored object version, with a nullable content hash beside its digest
 * state.
 */
package app.superchat.messaging.server

data class ProviderStoredObjectObservation(
    val keyFingerprintSha256: String,
    val kind: StoredObjectKind,
    val objectVersionDigest: String,
    val bytes: Long,
    val digestState: StoredObjectDigestState,
    val contentSha256Base64Url: String?,
    val deleteMarker: Boolean,
) {
    /**
     * Leaves the fingerprint, version digest and content hash out of the printed form.
     */
    override fun toString(): String =
        "ProviderStoredObjectObservation(kind=$kind, deleteMarker=$deleteMarker)"
}
