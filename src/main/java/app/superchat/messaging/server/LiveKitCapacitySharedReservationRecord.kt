/*
 * Stores one reservation's deltas, the totals and occupancy revision captured when it was made,
 * its lease revision and expiry, the lease it was renewed from if any, and its release outcome
 * once closed.
 */
package app.superchat.messaging.server

data class LiveKitCapacitySharedReservationRecord(
    val intent: ReservationIntent,
    val participantDelta: Int,
    val publisherDelta: Int,
    val participantCountAfterReservation: Int,
    val publisherCountAfterReservation: Int,
    val occupancyRevisionAtReservation: Long,
    val leaseRevision: Long,
    val expiresAtAuthorityMillis: Long,
    val renewedFromRevision: Long? = null,
    val renewedFromExpiresAtAuthorityMillis: Long? = null,
    val releaseOutcome: LiveKitCapacitySharedReleaseOutcome? = null
)
