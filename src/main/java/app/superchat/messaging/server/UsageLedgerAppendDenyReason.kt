/*
 * Reasons a usage ledger append is refused, carried by UsageLedgerAppendResult.Denied.
 */
package app.superchat.messaging.server

enum class UsageLedgerAppendDenyReason {
    CONFLICTING_REPLAY,
    CORRECTION_TARGET_MISSING,
    CORRECTION_TARGET_INVALID,
    CORRECTION_SCOPE_MISMATCH,
    CORRECTION_EXCEEDS_ORIGINAL,
}
