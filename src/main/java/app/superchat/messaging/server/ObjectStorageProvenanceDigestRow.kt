/*
 * Holds one stored object's reference digest, key fingerprint, kind, state, byte size and content
 * hash as plain values.
 */
package app.superchat.messaging.server

class ObjectStorageProvenanceDigestRow(
    val sourceReferenceDigest: String,
    val keyFingerprintSha256: String,
    val kind: StoredObjectKind,
    val state: DatabaseStoredObjectState,
    val bytes: Long,
    val contentSha256Base64Url: String,
)
