/*
 * Holds one exported object's fingerprint, kind, state, size and content digest. toString leaves
 * out the fingerprint and the digest.
 */
package app.superchat.messaging.server

data class DatabaseStoredObjectExpectation(
    val keyFingerprintSha256: String,
    val kind: StoredObjectKind,
    val state: DatabaseStoredObjectState,
    val bytes: Long,
    val contentSha256Base64Url: String?,
) {
    override fun toString(): String =
        "DatabaseStoredObjectExpectation(kind=$kind, state=$state, bytes=$bytes)"
}
