package app.superchat.messaging.server

/**
 * Suspending custody contract: read a receipt by key at a given time, write it by compare-and-set
 * against an expected version that may be null, and purge expired entries up to a caller-given
 * limit. Each call returns a decision type.
 */
public interface ExternalUsageReconciliationReceiptStore {
    public suspend fun read(
        key: ExternalUsageReconciliationReceiptKey,
        nowEpochSeconds: Long,
    ): ExternalUsageReceiptReadDecision

    public suspend fun compareAndSet(
        candidate: StoredExternalUsageReconciliationReceipt,
        expectedVersion: ExternalUsageReconciliationReceiptVersion?,
        nowEpochSeconds: Long,
    ): ExternalUsageReceiptWriteDecision

    public suspend fun purgeExpired(
        nowEpochSeconds: Long,
        limit: Int,
    ): ExternalUsageReceiptPurgeDecision
}
