/*
 * Outcomes of a shared close; since the interface is sealed, an exhaustive `when` must cover all
 * five cases.
 */
package app.superchat.messaging.server

internal sealed interface SharedCloseDecision {
    /**
     * The only case with data: the release outcome plus a replayed flag.
     */
    data class Closed(
        val outcome: LiveKitCapacitySharedReleaseOutcome,
        val replayed: Boolean,
    ) : SharedCloseDecision

    data object Disabled : SharedCloseDecision
    data object Unknown : SharedCloseDecision
    data object Stale : SharedCloseDecision
    data object StateConflict : SharedCloseDecision
}
