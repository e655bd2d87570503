/*
 * Five reasons an atomic reconciliation is denied, covering ledger, receipt store and timeout
 * failures.
 */
package app.superchat.messaging.server

enum class ExternalUsageReconciliationAtomicDenyReason {
    LEDGER_DENIED,
    RECEIPT_STORE_DISABLED,
    RECEIPT_READ_DENIED,
    RECEIPT_WRITE_DENIED,
    OPERATION_TIMED_OUT,
}
