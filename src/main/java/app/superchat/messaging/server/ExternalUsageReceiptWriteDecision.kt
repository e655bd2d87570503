/*
 * Result of a receipt write: accepted with its outcome, the stored receipt and its version,
 * disabled, or denied with one of the write deny reasons.
 */
package app.superchat.messaging.server

sealed interface ExternalUsageReceiptWriteDecision {
    class Accepted(
        val outcome: ExternalUsageReceiptWriteOutcome,
        val receipt: StoredExternalUsageReconciliationReceipt,
        val version: ExternalUsageReconciliationReceiptVersion,
    ) : ExternalUsageReceiptWriteDecision

    data object Disabled : ExternalUsageReceiptWriteDecision

    class Denied(val reason: ExternalUsageReceiptWriteDenyReason) : ExternalUsageReceiptWriteDecision
}
