package app.superchat.messaging.server

private const val DefaultCoordinatorCasAttempts: Int = 3

/**
 * Default retention is 30 days; the cap of 31,536,000 seconds is 365 days.
 */
private const val DefaultCoordinatorReceiptRetentionSeconds: Long = 2_592_000

private const val DefaultCoordinatorTimeoutMillis: Long = 3_000

private const val MaximumCoordinatorCasAttempts: Int = 8

private const val MaximumCoordinatorReceiptRetentionSeconds: Long = 31_536_000

private const val MaximumCoordinatorTimeoutMillis: Long = 30_000

public data class ExternalUsageReconciliationCoordinatorConfig(
    val enabled: Boolean = false,
    val receiptRetentionSeconds: Long = DefaultCoordinatorReceiptRetentionSeconds,
    val maximumCasAttempts: Int = DefaultCoordinatorCasAttempts,
    val operationTimeoutMillis: Long = DefaultCoordinatorTimeoutMillis,
) {
    init {
        // Each range is inclusive and starts at 1, so zero is rejected rather than taken as
        // unlimited.
        require(receiptRetentionSeconds in 1..MaximumCoordinatorReceiptRetentionSeconds) {
            "usage_reconciliation_coordinator_retention_invalid"
        }
        require(maximumCasAttempts in 1..MaximumCoordinatorCasAttempts) {
            "usage_reconciliation_coordinator_attempts_invalid"
        }
        require(operationTimeoutMillis in 1..MaximumCoordinatorTimeoutMillis) {
            "usage_reconciliation_coordinator_timeout_invalid"
        }
    }
}
