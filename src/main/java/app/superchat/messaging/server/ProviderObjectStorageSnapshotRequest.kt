/*
 * Plain class carrying the inputs for one recovery-point snapshot read; it is not a data class, so
 * equality is by reference.
 */
package app.superchat.messaging.server

class ProviderObjectStorageSnapshotRequest(
    val selection: ProfileCapacityPoolSelection,
    val bucketName: String,
    val authorityBindingDigest: String,
    val recoveryPointEpochSeconds: Long,
    val recoveryPointDigest: String,
    val databaseSourceWatermark: Long,
    val databaseSchemaRevision: Long,
    val databaseKeyFingerprintRevision: Long,
    val databaseCanonicalDigest: String,
) {
    /**
     * Prints only the schema revision, leaving bucket names and digests out of logs.
     */
    override fun toString(): String =
        "ProviderObjectStorageSnapshotRequest(databaseSchemaRevision=$databaseSchemaRevision)"
}
