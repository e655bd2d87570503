/*
 * Result of a provenance collection. The manifest revision and recovery point time are public,
 * while the digests stay internal and are left out of the string form.
 */
package app.superchat.messaging.server

class ObjectStorageProvenanceCollectionReceipt internal constructor(
    val manifestRevision: Long,
    val recoveryPointEpochSeconds: Long,
    internal val recoveryPointDigest: String,
    internal val providerCheckpointDigest: String,
    internal val databaseCanonicalDigest: String,
    internal val recoveryPointBindingDigest: String,
    internal val manifestDigest: String,
) {
    override fun toString(): String =
        "ObjectStorageProvenanceCollectionReceipt(manifestRevision=$manifestRevision)"
}
