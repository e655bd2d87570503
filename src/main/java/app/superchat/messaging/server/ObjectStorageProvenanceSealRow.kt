/*
 * Records one object's provenance for a seal: its reference and key digests, kind, state, byte
 * size and content hash.
 */
package app.superchat.messaging.server

class ObjectStorageProvenanceSealRow(
    val sourceReferenceDigest: String,
    val keyFingerprintSha256: String,
    val kind: StoredObjectKind,
    val state: DatabaseStoredObjectState,
    val bytes: Long,
    val contentSha256Base64Url: String,
) {
    /**
     * Shows kind, state and size only, leaving out the digest and hash strings.
     */
    override fun toString(): String =
        "ObjectStorageProvenanceSealRow(kind=$kind,state=$state,bytes=$bytes)"
}
