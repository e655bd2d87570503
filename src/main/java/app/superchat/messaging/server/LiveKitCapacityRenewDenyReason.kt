/*
 * The reasons a renewal can be refused, each classified under outcome DENIED.
 */
package app.superchat.messaging.server

public enum class LiveKitCapacityRenewDenyReason {
  UNKNOWN_LEASE,
  STALE_LEASE,
  EXPIRED_LEASE,
  STATE_CONFLICT,
}
