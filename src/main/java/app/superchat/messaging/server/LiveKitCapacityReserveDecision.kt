/*
 * Outcome of a reserve call: Disabled, a Ready lease with a replayed flag, or Denied with a
 * reason.
 */
package app.superchat.messaging.server

sealed interface LiveKitCapacityReserveDecision {
    data object Disabled : LiveKitCapacityReserveDecision

    class Ready(
        val lease: LiveKitCapacityLease,
        val replayed: Boolean,
    ) : LiveKitCapacityReserveDecision

    class Denied(
        val reason: LiveKitCapacityReservationDenyReason,
    ) : LiveKitCapacityReserveDecision
}
