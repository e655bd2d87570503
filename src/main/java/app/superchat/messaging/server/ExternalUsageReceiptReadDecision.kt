/*
 * Result of reading a stored external usage receipt: found with the stored receipt and its
 * version, missing, disabled, or denied with a read deny reason.
 */
package app.superchat.messaging.server

sealed interface ExternalUsageReceiptReadDecision {
    class Found(
        val receipt: StoredExternalUsageReconciliationReceipt,
        val version: ExternalUsageReconciliationReceiptVersion,
    ) : ExternalUsageReceiptReadDecision

    data object Missing : ExternalUsageReceiptReadDecision

    data object Disabled : ExternalUsageReceiptReadDecision

    class Denied(val reason: ExternalUsageReceiptReadDenyReason) : ExternalUsageReceiptReadDecision
}
