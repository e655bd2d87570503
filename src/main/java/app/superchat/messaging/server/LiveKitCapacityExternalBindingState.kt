/*
 * Lifecycle of a stored binding; TERMINATED records must name an earlier revision.
 */
package app.superchat.messaging.server

public enum class LiveKitCapacityExternalBindingState {
  ACTIVE,
  TERMINATED,
}
