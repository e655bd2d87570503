/*
 * Decides whether a provider's signed usage total for one bucket may be reconciled against the
 * local ledger, and how the two totals compare. preauthorize runs its checks in a fixed order: the
 * enabled flag, the tenant set, exactly one matching binding, bucket bounds, the statement's match
 * with the query and the key revision, value sanity, freshness, the digest, the signature format
 * and finally the verifier port. The first failure returns Denied; passing every check returns an
 * authority that carries the provider quantity and the binding's tolerance. evaluate weighs that
 * authority against a ledger quantity and any stored receipt, then chooses to write a receipt,
 * replay it or deny. reconcile chains the two.
 */
package app.superchat.messaging.server

public class ExternalUsageReconciliationPolicy(
    config: ExternalUsageReconciliationConfig = ExternalUsageReconciliationConfig(),
    private val signatureVerifier: UsageAggregateSignatureVerificationPort,
) {
    private val enabled = config.enabled
    /**
     * Read once at construction into a set, so later membership tests do not depend on the
     * config's own collection.
     */
    private val tenantIds = config.tenantIds.toSet()
    private val bindings = config.bindings.toList()
    private val maximumFreshnessSeconds = config.maximumFreshnessSeconds

    /**
     * Checks an untrusted provider aggregate against the query and the single matching binding.
     * A ready authority covers only this aggregate's exact scope, kind, unit, source and bucket.
     */
    public fun preauthorize(
        query: UsageLedgerAggregateQuery,
        signedAggregate: ProviderSignedUsageAggregate,
        nowEpochSeconds: Long,
    ): ExternalUsageReconciliationPreauthorizationDecision {
        // Checked before anything else, so a disabled policy reports Disabled even for input that
        // would otherwise be denied.
        if (!enabled) {
            return ExternalUsageReconciliationPreauthorizationDecision.Disabled
        }
        val persistenceScope = query.persistenceScope
        if (persistenceScope.tenantId !in tenantIds) {
            return ExternalUsageReconciliationPreauthorizationDecision.Denied(
                ExternalUsageReconciliationDenyReason.OUTSIDE_AUTHORITY,
            )
        }
        // Zero matches and several matches both deny, so overlapping bindings make a query
        // unusable rather than picking one of them.
        val bindingMatches = bindings.filter { it.matches(query) }
        if (bindingMatches.size != 1) {
            return ExternalUsageReconciliationPreauthorizationDecision.Denied(
                ExternalUsageReconciliationDenyReason.OUTSIDE_AUTHORITY,
            )
        }
        val binding = bindingMatches.single()
        // The bucket needs a non-negative start, a strictly positive length and a length of at
        // most 31 days (2,678,400 s). For example, start 0 with end 2,678,401 is denied, while end
        // 2,678,400 passes.
        if (
            query.persistenceBucketStartEpochSeconds < 0 ||
            query.persistenceBucketEndEpochSeconds <= query.persistenceBucketStartEpochSeconds ||
            query.persistenceBucketEndEpochSeconds -
            query.persistenceBucketStartEpochSeconds >
            MaximumUsageReconciliationBucketSeconds
        ) {
            return ExternalUsageReconciliationPreauthorizationDecision.Denied(
                ExternalUsageReconciliationDenyReason.AGGREGATE_INVALID,
            )
        }

        val statement = signedAggregate.statement
        // The statement must describe exactly the queried scope, kind, unit, source and bucket. It
        // must also name the binding's key revision, so a signature under another key revision
        // never reaches the verifier.
        if (!statement.matches(query) || statement.signingKeyRevision != binding.signingKeyRevision) {
            return ExternalUsageReconciliationPreauthorizationDecision.Denied(
                ExternalUsageReconciliationDenyReason.AGGREGATE_MISMATCH,
            )
        }
        // The observation must fall at or after the bucket end, so the bucket is closed, and not
        // after now. This also keeps the freshness difference below from going negative.
        if (
            statement.quantity < 0 ||
            statement.aggregateRevision <= 0 ||
            statement.observedAtEpochSeconds < statement.bucketEndEpochSeconds ||
            nowEpochSeconds < statement.observedAtEpochSeconds
        ) {
            return ExternalUsageReconciliationPreauthorizationDecision.Denied(
                ExternalUsageReconciliationDenyReason.AGGREGATE_INVALID,
            )
        }
        // With a limit of 900 s and an observation at 1,000, a now of 1,900 passes and a now of
        // 1,901 is STALE.
        if (nowEpochSeconds - statement.observedAtEpochSeconds > maximumFreshnessSeconds) {
            return ExternalUsageReconciliationPreauthorizationDecision.Denied(
                ExternalUsageReconciliationDenyReason.STALE,
            )
        }
        // The digest must be 64 lowercase hex characters and equal the digest recomputed from the
        // statement. A statement whose fields disagree with its claimed digest is refused before
        // the verifier is called.
        if (
            !UsageAggregateDigest.matches(signedAggregate.aggregateDigest) ||
            signedAggregate.aggregateDigest != statement.canonicalDigest()
        ) {
            return ExternalUsageReconciliationPreauthorizationDecision.Denied(
                ExternalUsageReconciliationDenyReason.DIGEST_MISMATCH,
            )
        }
        // Only a length of 43 to 1024 characters from the URL-safe base64 alphabet, without
        // padding, is checked here; the cryptographic check follows.
        if (!UsageAggregateSignature.matches(signedAggregate.signature)) {
            return ExternalUsageReconciliationPreauthorizationDecision.Denied(
                ExternalUsageReconciliationDenyReason.SIGNATURE_INVALID,
            )
        }
        // Any exception from the verifier counts as an invalid signature, so a failing port yields
        // Denied instead of propagating.
        val signatureValid = try {
            signatureVerifier.verify(
                UsageAggregateSignatureVerificationRequest(
                    aggregateDigest = signedAggregate.aggregateDigest,
                    signature = signedAggregate.signature,
                    signingKeyRevision = statement.signingKeyRevision,
                    canonicalPayload = statement.canonicalPayload(),
                ),
            )
        } catch (e: Exception) {
            false
        }
        if (!signatureValid) {
            return ExternalUsageReconciliationPreauthorizationDecision.Denied(
                ExternalUsageReconciliationDenyReason.SIGNATURE_INVALID,
            )
        }

        // The tolerance comes from the single matching binding, not from the provider statement.
        return ExternalUsageReconciliationPreauthorizationDecision.Ready(
            ExternalUsageReconciliationAuthority(
                query = query,
                receiptKey = ExternalUsageReconciliationReceiptKey.from(statement),
                aggregateKeyDigest = statement.aggregateKeyDigest(),
                providerAggregateDigest = signedAggregate.aggregateDigest,
                aggregateRevision = statement.aggregateRevision,
                providerQuantity = statement.quantity,
                absoluteTolerance = binding.absoluteTolerance,
            ),
        )
    }

    /**
     * Compares an authority from preauthorize with the current ledger quantity, then uses the
     * stored receipt to choose the receipt mutation. A stored receipt with a lower revision falls
     * through to a fresh WRITE.
     */
    public fun evaluate(
        authority: ExternalUsageReconciliationAuthority,
        ledgerQuantity: Long,
        ledgerSnapshotVersion: UsageLedgerSnapshotVersion,
        previousReceipt: ExternalUsageReconciliationReceipt?,
    ): ExternalUsageReconciliationDecision {
        // The provider quantity is already known to be non-negative, so after this check both
        // operands of the comparison are non-negative.
        if (ledgerQuantity < 0) {
            return denied(ExternalUsageReconciliationDenyReason.AGGREGATE_INVALID)
        }
        // Computed before the receipt checks, so replay and write results both report how the
        // current ledger compares.
        val comparisonOutcome = compareQuantities(
            ledgerQuantity = ledgerQuantity,
            providerQuantity = authority.providerQuantity,
            absoluteTolerance = authority.absoluteTolerance,
        )
        if (previousReceipt != null) {
            // A stored receipt for a different aggregate key cannot be used to decide replay or
            // staleness.
            if (previousReceipt.aggregateKeyDigest != authority.aggregateKeyDigest) {
                return denied(ExternalUsageReconciliationDenyReason.STATE_MISMATCH)
            }
            // An older provider revision than the stored one is refused and leaves the receipt
            // untouched.
            if (authority.aggregateRevision < previousReceipt.aggregateRevision) {
                return denied(ExternalUsageReconciliationDenyReason.STALE_PROVIDER_REVISION)
            }
            if (authority.aggregateRevision == previousReceipt.aggregateRevision) {
                // The same revision with a different provider digest means the provider signed two
                // different aggregates under one revision.
                if (authority.providerAggregateDigest != previousReceipt.providerAggregateDigest) {
                    return denied(ExternalUsageReconciliationDenyReason.CONFLICTING_REPLAY)
                }
                // A stored receipt with no ledger snapshot digest is rewritten with the current
                // snapshot digest, and reports the comparison outcome rather than REPLAYED.
                if (previousReceipt.ledgerSnapshotDigest == null) {
                    return ExternalUsageReconciliationDecision.Ready(
                        outcome = comparisonOutcome.toLegacyOutcome(),
                        comparisonOutcome = comparisonOutcome,
                        receipt = ExternalUsageReconciliationReceipt(
                            aggregateKeyDigest = authority.aggregateKeyDigest,
                            providerAggregateDigest = authority.providerAggregateDigest,
                            aggregateRevision = authority.aggregateRevision,
                            ledgerSnapshotDigest = ledgerSnapshotVersion.storageDigest(),
                        ),
                        receiptMutation = ExternalUsageReceiptMutation.WRITE,
                    )
                }
                // An exact replay returns the stored receipt unchanged, while comparisonOutcome
                // still reflects the ledger quantity passed in now.
                return ExternalUsageReconciliationDecision.Ready(
                    outcome = ExternalUsageReconciliationOutcome.REPLAYED,
                    comparisonOutcome = comparisonOutcome,
                    receipt = previousReceipt,
                    receiptMutation = ExternalUsageReceiptMutation.NONE_EXACT_REPLAY,
                )
            }
        }
        // Reached when no receipt is stored or the provider revision is newer than the stored one.
        return ExternalUsageReconciliationDecision.Ready(
            outcome = comparisonOutcome.toLegacyOutcome(),
            comparisonOutcome = comparisonOutcome,
            receipt = ExternalUsageReconciliationReceipt(
                aggregateKeyDigest = authority.aggregateKeyDigest,
                providerAggregateDigest = authority.providerAggregateDigest,
                aggregateRevision = authority.aggregateRevision,
                ledgerSnapshotDigest = ledgerSnapshotVersion.storageDigest(),
            ),
            receiptMutation = ExternalUsageReceiptMutation.WRITE,
        )
    }

    /**
     * Runs preauthorize and, only on Ready, evaluate. The ledger quantity and snapshot are ignored
     * whenever preauthorization is Disabled or Denied.
     */
    public fun reconcile(
        query: UsageLedgerAggregateQuery,
        ledgerQuantity: Long,
        signedAggregate: ProviderSignedUsageAggregate,
        previousReceipt: ExternalUsageReconciliationReceipt?,
        nowEpochSeconds: Long,
        ledgerSnapshotVersion: UsageLedgerSnapshotVersion,
    ): ExternalUsageReconciliationDecision {
        return when (val preauthorization = preauthorize(query, signedAggregate, nowEpochSeconds)) {
            ExternalUsageReconciliationPreauthorizationDecision.Disabled ->
                ExternalUsageReconciliationDecision.Disabled
            is ExternalUsageReconciliationPreauthorizationDecision.Denied ->
                denied(preauthorization.reason)
            is ExternalUsageReconciliationPreauthorizationDecision.Ready ->
                evaluate(
                    preauthorization.authority,
                    ledgerQuantity,
                    ledgerSnapshotVersion,
                    previousReceipt,
                )
        }
    }

    private fun denied(reason: ExternalUsageReconciliationDenyReason) =
        ExternalUsageReconciliationDecision.Denied(reason)
}

private const val MaximumExplicitUsageTolerance = 1_000_000_000_000L
private const val DefaultUsageReconciliationFreshnessSeconds = 15L * 60L
private const val MaximumUsageReconciliationFreshnessSeconds = 24L * 60L * 60L
/**
 * 31 days, which is 2,678,400 seconds.
 */
private const val MaximumUsageReconciliationBucketSeconds = 31L * 24L * 60L * 60L
private val UsageAggregateDigest = Regex("^[a-f0-9]{64}$")
private val UsageAggregateSignature = Regex("^[A-Za-z0-9_-]{43,1024}$")

/**
 * Ledger 100 and provider 97 give a difference of 3: with a tolerance of 5 this is
 * WITHIN_EXPLICIT_TOLERANCE, with a tolerance of 2 it is LEDGER_ABOVE_PROVIDER. A difference of 0
 * is always EXACT_MATCH, even when the tolerance is 0.
 */
private fun compareQuantities(
    ledgerQuantity: Long,
    providerQuantity: Long,
    absoluteTolerance: Long,
): ExternalUsageComparisonOutcome {
    // Subtracting the smaller value from the larger one keeps the difference non-negative without
    // calling abs.
    val difference = if (ledgerQuantity >= providerQuantity) {
        ledgerQuantity - providerQuantity
    } else {
        providerQuantity - ledgerQuantity
    }
    return when {
        difference == 0L -> ExternalUsageComparisonOutcome.EXACT_MATCH
        difference <= absoluteTolerance -> ExternalUsageComparisonOutcome.WITHIN_EXPLICIT_TOLERANCE
        ledgerQuantity < providerQuantity -> ExternalUsageComparisonOutcome.LEDGER_BELOW_PROVIDER
        else -> ExternalUsageComparisonOutcome.LEDGER_ABOVE_PROVIDER
    }
}

/**
 * A one-to-one mapping, so every comparison outcome has exactly one reconciliation outcome.
 */
private fun ExternalUsageComparisonOutcome.toLegacyOutcome(): ExternalUsageReconciliationOutcome =
    when (this) {
        ExternalUsageComparisonOutcome.EXACT_MATCH -> ExternalUsageReconciliationOutcome.EXACT_MATCH
        ExternalUsageComparisonOutcome.WITHIN_EXPLICIT_TOLERANCE ->
            ExternalUsageReconciliationOutcome.WITHIN_EXPLICIT_TOLERANCE
        ExternalUsageComparisonOutcome.LEDGER_BELOW_PROVIDER ->
            ExternalUsageReconciliationOutcome.LEDGER_BELOW_PROVIDER
        ExternalUsageComparisonOutcome.LEDGER_ABOVE_PROVIDER ->
            ExternalUsageReconciliationOutcome.LEDGER_ABOVE_PROVIDER
    }

/**
 * Scope is compared through sameScopeAs rather than equality. The other fields must be equal, so a
 * statement for an overlapping or enclosing bucket does not match.
 */
private fun ProviderUsageAggregateStatement.matches(query: UsageLedgerAggregateQuery): Boolean =
    scope.sameScopeAs(query.persistenceScope) &&
        kind == query.persistenceKind &&
        unit == query.persistenceUnit &&
        source == query.persistenceSource &&
        bucketStartEpochSeconds == query.persistenceBucketStartEpochSeconds &&
        bucketEndEpochSeconds == query.persistenceBucketEndEpochSeconds
