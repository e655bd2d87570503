/*
 * Wraps a positive storage version used as the expected value in compare-and-set writes. Equality
 * compares the number, and toString hides it.
 */
package app.superchat.messaging.server

/**
 * Opaque store version used for compare-and-set receipt writes.
 */
public class ExternalUsageReconciliationReceiptVersion private constructor(
    internal val value: Long,
) {
    public companion object {
        public fun fromStorage(value: Long): ExternalUsageReconciliationReceiptVersion {
            // Zero or negative values throw IllegalArgumentException, so every instance holds a
            // value of at least 1.
            require(value > 0) { "usage_reconciliation_receipt_version_invalid" }
            return ExternalUsageReconciliationReceiptVersion(value)
        }
    }

    fun storageValue(): Long = value

    override fun equals(other: Any?): Boolean =
        other is ExternalUsageReconciliationReceiptVersion && value == other.value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = "ExternalUsageReconciliationReceiptVersion"
}
