/*
 * Reasons a rollup or reconciliation is refused; project returns the first one that applies.
 */
package app.superchat.messaging.server

enum class UsageRollupDenyReason {
    EMPTY_INPUT,
    MIXED_AGGREGATE,
    CONFLICTING_REPLAY,
    CORRECTION_TARGET_MISSING,
    CORRECTION_TARGET_INVALID,
    CORRECTION_EXCEEDS_ORIGINAL,
    QUANTITY_OVERFLOW,
    SOURCE_TOTAL_INVALID,
}
