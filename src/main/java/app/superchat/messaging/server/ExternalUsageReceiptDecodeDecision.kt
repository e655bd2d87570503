/*
 * Result of decoding a stored reconciliation receipt: either the ready receipt or a codec deny
 * reason.
 */
package app.superchat.messaging.server

sealed interface ExternalUsageReceiptDecodeDecision {
    class Ready(val receipt: StoredExternalUsageReconciliationReceipt) : ExternalUsageReceiptDecodeDecision
    class Denied(val reason: ExternalUsageReceiptCodecDenyReason) : ExternalUsageReceiptDecodeDecision
}
