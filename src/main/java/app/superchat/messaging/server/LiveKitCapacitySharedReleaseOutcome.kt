/*
 * Carries the signed count changes, the resulting pool totals and the occupancy revision produced
 * when a shared lease is closed.
 */
package app.superchat.messaging.server

data class LiveKitCapacitySharedReleaseOutcome(
    val participantDelta: Int,
    val publisherDelta: Int,
    val participantCountAfter: Int,
    val publisherCountAfter: Int,
    val occupancyRevision: Long
)
