/*
 * Reasons a proposal is denied, one for each validation step the policy runs.
 */
package app.superchat.messaging.server

enum class UsageLedgerDenyReason {
    SCOPE_NOT_ELIGIBLE,
    MEASUREMENT_MISMATCH,
    EVENT_ID_INVALID,
    TIME_BUCKET_INVALID,
    QUANTITY_INVALID,
    CORRECTION_INVALID,
}
