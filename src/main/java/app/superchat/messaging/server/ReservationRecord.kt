/*
 * Tracks one reservation: its fixed intent, current lease, renewal links and any known release
 * outcome, all but intent mutable.
 */
package app.superchat.messaging.server

internal data class ReservationRecord(
    val intent: ReservationIntent,
    var lease: LiveKitCapacityLease,
    var renewedFrom: LiveKitCapacityLease? = null,
    var renewedTo: LiveKitCapacityLease? = null,
    var releaseOutcome: ReleaseOutcome.Known? = null,
)
