/*
 * Admission outcomes: Disabled means admission is not applied, Ready carries a reservation, and
 * Denied carries a reason.
 */
package app.superchat.messaging.server

sealed interface LiveKitCapacityAdmissionDecision {
  data object Disabled : LiveKitCapacityAdmissionDecision
  class Ready(val reservation: LiveKitCapacityReservation) : LiveKitCapacityAdmissionDecision
  class Denied(val reason: LiveKitCapacityDenyReason) : LiveKitCapacityAdmissionDecision
}
