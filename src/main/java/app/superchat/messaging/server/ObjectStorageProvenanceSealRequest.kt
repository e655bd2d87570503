/*
 * Holds the inputs for sealing object storage provenance: the pool selection, bucket, authority
 * digest, manifest revision and watermark, seal time, manifest digest and the per-object rows.
 */
package app.superchat.messaging.server

class ObjectStorageProvenanceSealRequest(
    val selection: ProfileCapacityPoolSelection,
    val bucketName: String,
    val authorityBindingDigest: String,
    val manifestRevision: Long,
    val sourceWatermark: Long,
    val sealedAtEpochSeconds: Long,
    val manifestDigest: String,
    val rows: List<ObjectStorageProvenanceSealRow>,
) {
    /**
     * Prints only the revision and the row count, so digests and row contents stay out of logs.
     */
    override fun toString(): String =
        "ObjectStorageProvenanceSealRequest(manifestRevision=$manifestRevision,rowCount=${rows.size})"
}
