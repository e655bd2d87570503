/*
 * Snapshot of one pool's counts and occupancy revision, with its reservation records keyed by
 * string.
 */
package app.superchat.messaging.server

data class LiveKitCapacitySharedPoolState(
    val binding: LiveKitCapacityBinding,
    val participantCount: Int,
    val publisherCount: Int,
    val occupancyRevision: Long,
    val reservations: Map<String, LiveKitCapacitySharedReservationRecord>,
)
