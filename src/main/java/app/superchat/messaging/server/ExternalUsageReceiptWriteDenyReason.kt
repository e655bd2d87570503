/*
 * Seven distinct reasons a receipt write can be denied.
 */
package app.superchat.messaging.server

enum class ExternalUsageReceiptWriteDenyReason {
    INVALID_REQUEST,
    CORRUPT,
    CAS_CONFLICT,
    CONFLICTING_REPLAY,
    ROLLBACK_DENIED,
    CAPACITY_EXCEEDED,
    VERSION_EXHAUSTED,
}
