/*
 * Carries one page of an object inventory listing, together with the bucket, authority binding,
 * recovery point, checkpoint and continuation digests that place it in that listing. Observations
 * are kept in the page's own list.
 */
package app.superchat.messaging.server

class S3CompatibleObjectInventoryPage(
    val bucketName: String,
    val authorityBindingDigest: String,
    val recoveryPointEpochSeconds: Long,
    val recoveryPointDigest: String,
    val immutableCheckpointDigest: String,
    val consistency: S3CompatibleObjectInventoryConsistency,
    val ordinal: Int,
    val incomingContinuationDigest: String?,
    val nextContinuationDigest: String?,
    val complete: Boolean,
    observations: List<S3CompatibleObjectInventorySourceObservation>,
) {
    init {
        // A page may hold at most ten thousand observations; larger pages fail construction.
        require(observations.size <= 10_000) { "s3_object_inventory_source_page_limit_exceeded" }
    }

    private val retainedObservations = observations.toList()
    val observations: List<S3CompatibleObjectInventorySourceObservation>
        get() = retainedObservations

    /**
     * Leaves out the digests and observations, reporting only position, completeness and size.
     */
    override fun toString(): String = "S3CompatibleObjectInventoryPage(ordinal=$ordinal,complete=$complete,observationCount=${observations.size})"
}
