/*
 * Store settings whose constructor rejects any retention or capacity outside fixed bounds, so an
 * invalid config cannot exist.
 */
package app.superchat.messaging.server

/**
 * Receipt custody is disabled by default.
 */
public data class ExternalUsageReconciliationReceiptStoreConfig(
    val enabled: Boolean = false,
    val retentionSeconds: Long = DefaultReceiptRetentionSeconds,
    val maximumEntries: Int = DefaultMaximumReceiptEntries,
) {
    /**
     * Retention must lie in 1 second to 365 days, and capacity in 1 to 1,000,000 entries; either
     * violation throws IllegalArgumentException.
     */
    init {
        require(retentionSeconds in 1..MaximumReceiptRetentionSeconds) {
            "usage_reconciliation_receipt_retention_invalid"
        }
        require(maximumEntries in 1..MaximumReceiptEntries) {
            "usage_reconciliation_receipt_capacity_invalid"
        }
    }
}
