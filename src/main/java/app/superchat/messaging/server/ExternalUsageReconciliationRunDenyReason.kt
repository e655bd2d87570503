/*
 * Reasons a reconciliation run can be denied, covering the ledger, receipt store, policy,
 * compare-and-set retries, timeout and dependency failures.
 */
package app.superchat.messaging.server

public enum class ExternalUsageReconciliationRunDenyReason {
    LEDGER_DENIED,
    RECEIPT_STORE_DISABLED,
    RECEIPT_READ_DENIED,
    POLICY_DISABLED,
    POLICY_DENIED,
    RECEIPT_WRITE_DENIED,
    CAS_RETRY_EXHAUSTED,
    OPERATION_TIMEOUT,
    DEPENDENCY_FAILED,
}
