/*
 * Immutable value with structural equality, grouping one listing page's position, continuation
 * digests and status flags with its object observations.
 */
package app.superchat.messaging.server

data class ProviderObjectInventoryPage(
    val bucketName: String,
    val exactPrefix: String,
    val snapshotVersionDigest: String,
    val ordinal: Int,
    val incomingContinuationDigest: String?,
    val nextContinuationDigest: String?,
    val complete: Boolean,
    val truncated: Boolean,
    val observations: List<ProviderInventoryObjectObservation>,
)
