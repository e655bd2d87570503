/*
 * Reasons a denied inventory decision can carry. The policy reports whichever reason belongs to
 * the first check that fails.
 */
package app.superchat.messaging.server

enum class ObjectInventoryDenyReason {
    OUTSIDE_AUTHORITY,
    PROVIDER_UNAVAILABLE,
    PROVIDER_TIMEOUT,
    SNAPSHOT_INVALID,
    SNAPSHOT_STALE,
    CONSISTENCY_INSUFFICIENT,
    PAGE_LIMIT_EXCEEDED,
    PAGE_MISMATCH,
    CONTINUATION_INVALID,
    INCOMPLETE,
    TRUNCATED,
    DUPLICATE_OBSERVATION,
    OBSERVATION_INVALID,
    OBSERVATION_LIMIT_EXCEEDED,
    BYTE_LIMIT_EXCEEDED,
}
