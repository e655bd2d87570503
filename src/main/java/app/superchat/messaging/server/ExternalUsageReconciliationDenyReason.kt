/*
 * Reasons the policy gives for refusing a reconciliation, carried as policyReason in denied runs.
 */
package app.superchat.messaging.server

public enum class ExternalUsageReconciliationDenyReason {
    OUTSIDE_AUTHORITY,
    AGGREGATE_INVALID,
    AGGREGATE_MISMATCH,
    DIGEST_MISMATCH,
    SIGNATURE_INVALID,
    STALE,
    STATE_MISMATCH,
    STALE_PROVIDER_REVISION,
    CONFLICTING_REPLAY
}
