/*
 * Holds the scope, recovery point, database watermark and revisions, per-kind key prefixes, and
 * page, observation and byte limits for one inventory listing.
 */
package app.superchat.messaging.server

class S3CompatibleObjectInventoryRequest(
    val tenantId: String,
    val spaceId: String,
    val deploymentId: String,
    val poolId: String,
    val bucketName: String,
    val authorityBindingDigest: String,
    val recoveryPointEpochSeconds: Long,
    val recoveryPointDigest: String,
    val databaseSourceWatermark: Long,
    val databaseSchemaRevision: Long,
    val databaseKeyFingerprintRevision: Long,
    val databaseCanonicalDigest: String,
    val objectPrefix: String,
    val thumbnailPrefix: String,
    val privacyExportPrefix: String,
    val maximumPages: Int,
    val maximumObservations: Int,
    val maximumObservationsPerPage: Int,
    val maximumTotalBytes: Long,
) {
    /**
     * Prints only REDACTED, so identifiers, digests and prefixes stay out of logs.
     */
    override fun toString(): String = "S3CompatibleObjectInventoryRequest(REDACTED)"
}
