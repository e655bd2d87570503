/*
 * Turns a stored reconciliation receipt into one pipe-joined text line and back again. encode
 * needs a bound ledger snapshot digest; it writes the current version tag and six data fields,
 * then appends a SHA-256 checksum of that joined text. decode first screens the length and line
 * breaks, then sends the older version tag to decodeLegacy. Otherwise it checks the field count,
 * version, digest shape, canonical numbers and the accepted-to-expires window before it recomputes
 * the checksum. Every rejection is returned as a Denied decision with a reason; nothing is thrown.
 */
package app.superchat.messaging.server

/**
 * Compact receipt encoding: the version, digests and bounded usage counters are
 * joined by a separator and followed by a SHA-256 checksum of those fields.
 */
internal object ExternalUsageReconciliationReceiptCodec {
    /**
     * Throws IllegalArgumentException when the receipt has no snapshot digest, so receipts decoded
     * from the legacy layout cannot be written in this layout until one is bound.
     */
    fun encode(receipt: StoredExternalUsageReconciliationReceipt): String {
        val snapshotDigest =
            requireNotNull(receipt.ledgerSnapshotDigest) {
                "usage_reconciliation_snapshot_unbound"
            }
        val fields =
            listOf(
                ReceiptCodecVersion,
                receipt.aggregateKeyDigest,
                receipt.providerAggregateDigest,
                snapshotDigest,
                receipt.aggregateRevision.toString(),
                receipt.acceptedAtEpochSeconds.toString(),
                receipt.expiresAtEpochSeconds.toString(),
            ).joinToString(ReceiptSeparator)
        // The checksum covers exactly the seven joined fields, without the trailing separator;
        // decode recomputes it over fields.take(7), so the field order here and there must stay
        // identical.
        return fields + ReceiptSeparator +
            SafetyReportPlatformDigest.sha256(fields.encodeToByteArray())
    }

    fun decode(value: String): ExternalUsageReceiptDecodeDecision {
        // Rejects empty input, input over 512 characters and any CR or LF before splitting.
        if (
            value.isEmpty() || value.length > MaximumEncodedReceiptLength ||
            value.any { it == '\n' || it == '\r' }
        ) {
            return deny(ExternalUsageReceiptCodecDenyReason.MALFORMED)
        }
        // Hex digests and digit strings never contain the separator, so a stray separator changes
        // the field count and ends in MALFORMED.
        val fields = value.split(ReceiptSeparator)
        // Checked before the count check because a legacy receipt has seven fields and would
        // otherwise be rejected as MALFORMED.
        if (fields.firstOrNull() == LegacyReceiptCodecVersion) {
            return decodeLegacy(fields)
        }
        if (fields.size != ReceiptFieldCount) {
            return deny(ExternalUsageReceiptCodecDenyReason.MALFORMED)
        }
        // Only an eight-field string with an unknown tag gets UNSUPPORTED_VERSION; an unknown tag
        // with any other field count was already rejected as MALFORMED.
        if (fields[0] != ReceiptCodecVersion) {
            return deny(ExternalUsageReceiptCodecDenyReason.UNSUPPORTED_VERSION)
        }
        // The three digests and the trailing checksum must each be exactly 64 lowercase hex
        // characters.
        if (
            !ReceiptDigest.matches(fields[1]) ||
            !ReceiptDigest.matches(fields[2]) ||
            !ReceiptDigest.matches(fields[3]) ||
            !ReceiptDigest.matches(fields[7])
        ) {
            return deny(ExternalUsageReceiptCodecDenyReason.MALFORMED)
        }
        // Canonical parsing rejects forms like "007" or "+5", because their Long toString gives a
        // different string; revision and expiry must be above zero, and acceptance may be zero.
        val revision = fields[4].toCanonicalPositiveLong() ?: return deny(ExternalUsageReceiptCodecDenyReason.MALFORMED)
        val accepted = fields[5].toCanonicalNonNegativeLong() ?: return deny(ExternalUsageReceiptCodecDenyReason.MALFORMED)
        val expires = fields[6].toCanonicalPositiveLong() ?: return deny(ExternalUsageReceiptCodecDenyReason.MALFORMED)
        // Expiry must come strictly after acceptance and within the 365-day maximum; for example,
        // accepted 100 and expires 100 is denied, while accepted 100 and expires 31536100 passes.
        if (expires <= accepted || expires - accepted > MaximumReceiptRetentionSeconds) {
            return deny(ExternalUsageReceiptCodecDenyReason.MALFORMED)
        }
        val signedFields = fields.take(7).joinToString(ReceiptSeparator)
        val checksum = SafetyReportPlatformDigest.sha256(signedFields.encodeToByteArray())
        if (checksum != fields.last()) {
            return deny(ExternalUsageReceiptCodecDenyReason.CHECKSUM_MISMATCH)
        }
        return ExternalUsageReceiptDecodeDecision.Ready(
            StoredExternalUsageReconciliationReceipt.decoded(
                aggregateKeyDigest = fields[1],
                providerAggregateDigest = fields[2],
                ledgerSnapshotDigest = fields[3],
                aggregateRevision = revision,
                acceptedAtEpochSeconds = accepted,
                expiresAtEpochSeconds = expires,
            ),
        )
    }

    /**
     * The legacy layout is tag, key digest, provider digest, revision, accepted, expires and
     * checksum, with no snapshot digest; its field count is checked here because decode skipped
     * that check.
     */
    private fun decodeLegacy(fields: List<String>): ExternalUsageReceiptDecodeDecision {
        if (
            fields.size != LegacyReceiptFieldCount ||
            !ReceiptDigest.matches(fields[1]) ||
            !ReceiptDigest.matches(fields[2]) ||
            !ReceiptDigest.matches(fields[6])
        ) {
            return deny(ExternalUsageReceiptCodecDenyReason.MALFORMED)
        }
        val revision = fields[3].toCanonicalPositiveLong() ?: return deny(ExternalUsageReceiptCodecDenyReason.MALFORMED)
        val accepted = fields[4].toCanonicalNonNegativeLong() ?: return deny(ExternalUsageReceiptCodecDenyReason.MALFORMED)
        val expires = fields[5].toCanonicalPositiveLong() ?: return deny(ExternalUsageReceiptCodecDenyReason.MALFORMED)
        if (expires <= accepted || expires - accepted > MaximumReceiptRetentionSeconds) {
            return deny(ExternalUsageReceiptCodecDenyReason.MALFORMED)
        }
        // The legacy checksum covers the first six fields.
        val signedFields = fields.take(6).joinToString(ReceiptSeparator)
        if (SafetyReportPlatformDigest.sha256(signedFields.encodeToByteArray()) != fields.last()) {
            return deny(ExternalUsageReceiptCodecDenyReason.CHECKSUM_MISMATCH)
        }
        return ExternalUsageReceiptDecodeDecision.Ready(
            StoredExternalUsageReconciliationReceipt.decoded(
                aggregateKeyDigest = fields[1],
                providerAggregateDigest = fields[2],
                ledgerSnapshotDigest = null,
                aggregateRevision = revision,
                acceptedAtEpochSeconds = accepted,
                expiresAtEpochSeconds = expires,
            ),
        )
    }

    private fun deny(reason: ExternalUsageReceiptCodecDenyReason): ExternalUsageReceiptDecodeDecision.Denied =
        ExternalUsageReceiptDecodeDecision.Denied(reason)
}
