/*
 * Reasons a lease bind attempt can be refused.
 */
package app.superchat.messaging.server

public enum class LiveKitCapacityLeaseBindDenyReason {
  AUTHORITY_SCOPE_MISMATCH,
  RESERVATION_DIGEST_MISMATCH,
  STALE_VERSION,
  LEASE_VERSION_INVALID,
  LEASE_EXPIRED,
  BINDING_CLOSED,
  REGISTRY_LIMIT,
}
