/*
 * Why a capacity reservation is refused; carried by LiveKitCapacityReserveDecision.Denied.
 */
package app.superchat.messaging.server

enum class LiveKitCapacityReservationDenyReason {
    NON_LIVEKIT_POOL_SELECTION,
    AUTHORITY_SCOPE_MISMATCH,
    POOL_BINDING_MISMATCH,
    IDEMPOTENCY_CONFLICT,
    STALE_ADMISSION,
    LEASE_EXPIRED,
    LEASE_CLOSED,
    STATE_CONFLICT,
}
