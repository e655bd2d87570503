/*
 * Two space states, Active or Suspended, with no revoked state.
 */
package app.superchat.messaging.server

enum class SpaceState {
    Active,
    Suspended,
}
