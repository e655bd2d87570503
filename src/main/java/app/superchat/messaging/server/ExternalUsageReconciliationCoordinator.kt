/*
 * Runs one external usage reconciliation under a timeout. The policy first preauthorizes the query
 * and signed aggregate. Then either an atomic store supplies ledger and prior receipt to a
 * callback that evaluates policy and builds the receipt to persist, or the coordinator itself
 * loops over ledger rollup, receipt read, policy evaluation and a versioned compare-and-set.
 * Exceptions, timeouts and refusals all become a Denied run decision with a reason, while
 * cancellation of the caller still propagates.
 */
package app.superchat.messaging.server

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

private const val DefaultCoordinatorCasAttempts: Int = 3

/**
 * Thirty days in seconds; the retention cap below is 365 days.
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
    /**
     * Each limit must lie between 1 and its maximum, so zero CAS attempts or a zero timeout fails
     * construction.
     */
    init {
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

/**
 * Coordinates a time-bounded external usage reconciliation, either through the atomic store
 * or through ledger rollup, policy evaluation and receipt compare-and-set with retries.
 */
class ExternalUsageReconciliationCoordinator(
    config: ExternalUsageReconciliationCoordinatorConfig = ExternalUsageReconciliationCoordinatorConfig(),
    private val ledgerRepository: UsageLedgerRepository,
    private val policy: ExternalUsageReconciliationPolicy,
    private val receiptStore: ExternalUsageReconciliationReceiptStore,
    private val atomicStore: ExternalUsageReconciliationAtomicStore? = null
) : ExternalUsageReconciliationExecutionPort {
    /**
     * Config values are copied into fields; enabled is checked before any dependency is touched.
     */
    private val enabled = config.enabled
    private val receiptRetentionSeconds = config.receiptRetentionSeconds
    private val maximumCasAttempts = config.maximumCasAttempts
    private val operationTimeoutMillis = config.operationTimeoutMillis

    override suspend fun reconcile(
        query: UsageLedgerAggregateQuery,
        signedAggregate: ProviderSignedUsageAggregate,
        nowEpochSeconds: Long
    ): ExternalUsageReconciliationRunDecision {
        if (!enabled) return ExternalUsageReconciliationRunDecision.Disabled
        return try {
            // withTimeoutOrNull yields null once operationTimeoutMillis elapses, and that null is
            // mapped to OPERATION_TIMEOUT rather than thrown.
            withTimeoutOrNull(operationTimeoutMillis) {
                reconcileBounded(query, signedAggregate, nowEpochSeconds)
            } ?: denied(ExternalUsageReconciliationRunDenyReason.OPERATION_TIMEOUT)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other exception from the policy, ledger or stores becomes DEPENDENCY_FAILED, so
            // callers receive a decision instead of an exception.
            denied(ExternalUsageReconciliationRunDenyReason.DEPENDENCY_FAILED)
        }
    }

    private suspend fun reconcileBounded(
        query: UsageLedgerAggregateQuery,
        signedAggregate: ProviderSignedUsageAggregate,
        nowEpochSeconds: Long
    ): ExternalUsageReconciliationRunDecision {
        // A negative clock is rejected before the policy runs and carries no policy reason.
        if (nowEpochSeconds < 0L) {
            return denied(ExternalUsageReconciliationRunDenyReason.POLICY_DENIED)
        }
        // Preauthorization yields the authority whose query and receiptKey are used for every
        // later rollup, read and write.
        val authority = when (
            val result = policy.preauthorize(query, signedAggregate, nowEpochSeconds)
        ) {
            ExternalUsageReconciliationPreauthorizationDecision.Disabled ->
                return denied(ExternalUsageReconciliationRunDenyReason.POLICY_DISABLED)
            is ExternalUsageReconciliationPreauthorizationDecision.Denied ->
                return denied(
                    ExternalUsageReconciliationRunDenyReason.POLICY_DENIED,
                    result.reason
                )
            is ExternalUsageReconciliationPreauthorizationDecision.Ready -> result.authority
        }
        // Copying the property into a local lets the compiler smart-cast it to non-null.
        val atomicStore = atomicStore
        if (atomicStore != null) {
            // The store hands ledger quantity, snapshot version and prior receipt to this
            // callback, which turns the policy decision into an atomic evaluation; the
            // receiptToPersist it returns is what the store is given to write.
            return when (val result = atomicStore.reconcile(
                authority.query,
                authority.receiptKey,
                nowEpochSeconds,
                receiptRetentionSeconds
            ) { ledgerQuantity, ledgerSnapshotVersion, receipt ->
                when (val evaluation = policy.evaluate(
                    authority = authority,
                    ledgerQuantity = ledgerQuantity,
                    ledgerSnapshotVersion = ledgerSnapshotVersion,
                    previousReceipt = receipt
                )) {
                    ExternalUsageReconciliationDecision.Disabled ->
                        ExternalUsageReconciliationAtomicEvaluation.Disabled
                    is ExternalUsageReconciliationDecision.Denied ->
                        ExternalUsageReconciliationAtomicEvaluation.PolicyDenied(evaluation.reason)
                    is ExternalUsageReconciliationDecision.Ready ->
                        ExternalUsageReconciliationAtomicEvaluation.Accepted(
                            evaluation = evaluation,
                            receiptToPersist = if (
                                evaluation.receiptMutation == ExternalUsageReceiptMutation.WRITE
                            ) {
                                // A stored receipt is built only for WRITE mutations; otherwise
                                // receiptToPersist is null.
                                StoredExternalUsageReconciliationReceipt.retain(
                                    receipt = evaluation.receipt,
                                    acceptedAtEpochSeconds = nowEpochSeconds,
                                    retentionSeconds = receiptRetentionSeconds
                                )
                            } else {
                                null
                            }
                        )
                }
            }) {
                // A disabled atomic result is reported as RECEIPT_STORE_DISABLED, not
                // POLICY_DISABLED.
                ExternalUsageReconciliationAtomicDecision.Disabled ->
                    denied(ExternalUsageReconciliationRunDenyReason.RECEIPT_STORE_DISABLED)
                is ExternalUsageReconciliationAtomicDecision.PolicyDenied ->
                    denied(
                        ExternalUsageReconciliationRunDenyReason.POLICY_DENIED,
                        result.reason
                    )
                is ExternalUsageReconciliationAtomicDecision.Denied -> denied(
                    when (result.reason) {
                        // Store deny reasons map one to one, with OPERATION_TIMED_OUT becoming
                        // OPERATION_TIMEOUT.
                        ExternalUsageReconciliationAtomicDenyReason.LEDGER_DENIED ->
                            ExternalUsageReconciliationRunDenyReason.LEDGER_DENIED
                        ExternalUsageReconciliationAtomicDenyReason.RECEIPT_STORE_DISABLED ->
                            ExternalUsageReconciliationRunDenyReason.RECEIPT_STORE_DISABLED
                        ExternalUsageReconciliationAtomicDenyReason.RECEIPT_READ_DENIED ->
                            ExternalUsageReconciliationRunDenyReason.RECEIPT_READ_DENIED
                        ExternalUsageReconciliationAtomicDenyReason.RECEIPT_WRITE_DENIED ->
                            ExternalUsageReconciliationRunDenyReason.RECEIPT_WRITE_DENIED
                        ExternalUsageReconciliationAtomicDenyReason.OPERATION_TIMED_OUT ->
                            ExternalUsageReconciliationRunDenyReason.OPERATION_TIMEOUT
                    }
                )
                is ExternalUsageReconciliationAtomicDecision.Accepted -> completed(
                    if (result.receiptWriteOutcome == ExternalUsageReceiptWriteOutcome.REPLAYED) {
                        // If the store reports the write as a replay, the run outcome is REPLAYED
                        // whatever the policy outcome was; the comparison outcome still comes from
                        // the evaluation.
                        ExternalUsageReconciliationOutcome.REPLAYED
                    } else {
                        result.evaluation.outcome
                    },
                    result.evaluation.comparisonOutcome
                )
            }
        }
        // Without an atomic store, retry rollup, read and compare-and-set on version conflicts.
        repeat(maximumCasAttempts) { attempt ->
            val ledger = when (val result = ledgerRepository.rollup(authority.query)) {
                is UsageRollupDecision.Ready -> result
                is UsageRollupDecision.Denied -> return denied(
                    ExternalUsageReconciliationRunDenyReason.LEDGER_DENIED
                )
            }
            // Each attempt re-reads ledger and receipt, so after a CAS conflict the policy
            // evaluates current state rather than the state that lost the race.
            val receiptVersion = when (
                val result = receiptStore.read(authority.receiptKey, nowEpochSeconds)
            ) {
                ExternalUsageReceiptReadDecision.Disabled ->
                    return denied(ExternalUsageReconciliationRunDenyReason.RECEIPT_STORE_DISABLED)
                // Missing gives a null version, which is passed below as the compare-and-set's
                // expectedVersion.
                ExternalUsageReceiptReadDecision.Missing ->
                    ReceiptVersion(receipt = null, version = null)
                is ExternalUsageReceiptReadDecision.Found ->
                    ReceiptVersion(
                        receipt = result.receipt.receipt(),
                        version = result.version
                    )
                is ExternalUsageReceiptReadDecision.Denied ->
                    return denied(ExternalUsageReconciliationRunDenyReason.RECEIPT_READ_DENIED)
            }
            val evaluation = when (val result = policy.evaluate(
                authority = authority,
                ledgerQuantity = ledger.quantity,
                ledgerSnapshotVersion = ledger.snapshotVersion,
                previousReceipt = receiptVersion.receipt
            )) {
                ExternalUsageReconciliationDecision.Disabled ->
                    return denied(ExternalUsageReconciliationRunDenyReason.POLICY_DISABLED)
                is ExternalUsageReconciliationDecision.Denied ->
                    return denied(
                        ExternalUsageReconciliationRunDenyReason.POLICY_DENIED,
                        result.reason
                    )
                is ExternalUsageReconciliationDecision.Ready -> result
            }
            // An exact replay needs no write, so the run completes without touching the store
            // again.
            if (
                evaluation.receiptMutation ==
                ExternalUsageReceiptMutation.NONE_EXACT_REPLAY
            ) {
                return completed(evaluation.outcome, evaluation.comparisonOutcome)
            }
            // The receipt is stamped with the current time and the configured retention before the
            // write.
            val receipt = StoredExternalUsageReconciliationReceipt.retain(
                receipt = evaluation.receipt,
                acceptedAtEpochSeconds = nowEpochSeconds,
                retentionSeconds = receiptRetentionSeconds
            )
            // The write is conditioned on the version read in this same attempt.
            when (
                val write = receiptStore.compareAndSet(
                    candidate = receipt,
                    expectedVersion = receiptVersion.version,
                    nowEpochSeconds = nowEpochSeconds
                )
            ) {
                ExternalUsageReceiptWriteDecision.Disabled -> return denied(
                    ExternalUsageReconciliationRunDenyReason.RECEIPT_STORE_DISABLED
                )
                is ExternalUsageReceiptWriteDecision.Accepted -> return completed(
                    if (write.outcome == ExternalUsageReceiptWriteOutcome.REPLAYED) {
                        ExternalUsageReconciliationOutcome.REPLAYED
                    } else {
                        evaluation.outcome
                    },
                    evaluation.comparisonOutcome
                )
                is ExternalUsageReceiptWriteDecision.Denied -> {
                    // Only CAS_CONFLICT is retried; any other write denial ends the run.
                    if (
                        write.reason != ExternalUsageReceiptWriteDenyReason.CAS_CONFLICT
                    ) {
                        return denied(
                            ExternalUsageReconciliationRunDenyReason.RECEIPT_WRITE_DENIED
                        )
                    }
                    // With maximumCasAttempts = 3 the attempts are 0, 1 and 2; a conflict on
                    // attempt 2 returns CAS_RETRY_EXHAUSTED, while earlier conflicts fall through
                    // to the next attempt.
                    if (attempt == maximumCasAttempts - 1) {
                        return denied(ExternalUsageReconciliationRunDenyReason.CAS_RETRY_EXHAUSTED)
                    }
                }
            }
        }
        return denied(ExternalUsageReconciliationRunDenyReason.CAS_RETRY_EXHAUSTED)
    }

    private fun completed(
        outcome: ExternalUsageReconciliationOutcome,
        comparisonOutcome: ExternalUsageComparisonOutcome
    ) = ExternalUsageReconciliationRunDecision.Completed(outcome, comparisonOutcome)

    /**
     * policyReason is filled only for POLICY_DENIED cases; every other caller leaves it null.
     */
    private fun denied(
        reason: ExternalUsageReconciliationRunDenyReason,
        policyReason: ExternalUsageReconciliationDenyReason? = null
    ) = ExternalUsageReconciliationRunDecision.Denied(reason, policyReason)

    /**
     * Pairs the previous receipt with its store version; both are null when no receipt was found.
     */
    private data class ReceiptVersion(
        val receipt: ExternalUsageReconciliationReceipt?,
        val version: ExternalUsageReconciliationReceiptVersion?
    )
}
