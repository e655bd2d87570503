/*
 * Wraps an aggregate key digest as the lookup identity for stored receipts. Equality and hashing
 * use only the digest, and toString returns just the class name, so the digest stays out of string
 * output.
 */
package app.superchat.messaging.server

/**
 * Opaque store identity derived from an aggregate statement's key digest.
 */
public class ExternalUsageReconciliationReceiptKey private constructor(
    internal val digest: String,
) {
    public companion object {
        fun from(statement: ProviderUsageAggregateStatement): ExternalUsageReconciliationReceiptKey =
            ExternalUsageReconciliationReceiptKey(statement.aggregateKeyDigest())

        /**
         * Accepts the digest as given, with no format check.
         */
        internal fun fromDigest(digest: String): ExternalUsageReconciliationReceiptKey =
            ExternalUsageReconciliationReceiptKey(digest)
    }

    fun storageDigest(): String = digest

    override fun equals(other: Any?): Boolean =
        other is ExternalUsageReconciliationReceiptKey && digest == other.digest

    override fun hashCode(): Int = digest.hashCode()

    override fun toString(): String = "ExternalUsageReconciliationReceiptKey"
}
