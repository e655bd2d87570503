/*
 * Reasons a LiveKit capacity active lease lookup is denied, covering scope, reservation state,
 * snapshot conflicts, store availability and timeouts.
 */
package app.superchat.messaging.server

enum class LiveKitCapacityActiveLeaseResolveDenyReason {
    AUTHORITY_SCOPE_MISMATCH,
    RESERVATION_UNKNOWN,
    RESERVATION_CLOSED,
    RESERVATION_EXPIRED,
    SNAPSHOT_CONFLICT,
    STORE_UNAVAILABLE,
    OPERATION_TIMEOUT,
}
