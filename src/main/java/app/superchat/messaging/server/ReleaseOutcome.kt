/*
 * Result of a release: Known reports deltas, counts afterwards, the occupancy revision and whether
 * it was replayed, while Stale and Unknown carry nothing.
 */
package app.superchat.messaging.server

internal sealed interface ReleaseOutcome {
    data class Known(
        val participantDelta: Int,
        val publisherDelta: Int,
        val participantCountAfter: Int,
        val publisherCountAfter: Int,
        val occupancyRevision: Long,
        val replayed: Boolean,
    ) : ReleaseOutcome
    data object Stale : ReleaseOutcome
    data object Unknown : ReleaseOutcome
}
