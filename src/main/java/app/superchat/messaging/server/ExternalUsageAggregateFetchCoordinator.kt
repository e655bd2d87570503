/*
 * Runs one external usage fetch and reconciliation, returning a decision instead of throwing for
 * expected failures. A query passes through these gates in order: enabled, valid time and bucket,
 * tenant in cohort, exactly one matching binding. It then becomes a provider request signed with
 * that binding's revision. The provider call runs under a timeout, and its statement must echo
 * every request field before reconciliation runs. Cancellation is rethrown; other exceptions
 * become deny reasons.
 */
package app.superchat.messaging.server

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

class ExternalUsageAggregateFetchCoordinator(
    config: ExternalUsageAggregateFetchConfig = ExternalUsageAggregateFetchConfig(),
    private val provider: ExternalUsageAggregateProviderPort,
    private val reconciliation: ExternalUsageReconciliationExecutionPort,
) {
    /**
     * Config values are read once at construction, so the coordinator does not re-read the config
     * object later.
     */
    private val enabled = config.enabled
    private val tenantIds = config.tenantIds.toSet()
    private val bindings = config.bindings.toList()
    private val fetchTimeoutMillis = config.fetchTimeoutMillis

    suspend fun fetchAndReconcile(
        query: UsageLedgerAggregateQuery,
        nowEpochSeconds: Long,
    ): ExternalUsageAggregateFetchDecision {
        if (!enabled) return ExternalUsageAggregateFetchDecision.Disabled
        if (nowEpochSeconds < 0 || !query.hasValidBucket()) {
            return denied(ExternalUsageAggregateFetchDenyReason.REQUEST_INVALID)
        }
        if (query.persistenceScope.tenantId !in tenantIds) {
            return denied(ExternalUsageAggregateFetchDenyReason.OUTSIDE_AUTHORITY)
        }
        // singleOrNull gives null both when no binding matches and when several do, so ambiguity
        // is denied as OUTSIDE_AUTHORITY.
        val binding = bindings
            .singleOrNull { it.matches(query) }
            ?: return denied(ExternalUsageAggregateFetchDenyReason.OUTSIDE_AUTHORITY)
        val request = ExternalUsageAggregateProviderRequest(
            scope = query.persistenceScope,
            kind = query.persistenceKind,
            unit = query.persistenceUnit,
            source = query.persistenceSource,
            bucketStartEpochSeconds = query.persistenceBucketStartEpochSeconds,
            bucketEndEpochSeconds = query.persistenceBucketEndEpochSeconds,
            signingKeyRevision = binding.signingKeyRevision,
        )
        // The elvis applies to the whole try expression, so only a null from withTimeoutOrNull,
        // meaning the timeout elapsed, maps to PROVIDER_TIMEOUT.
        val fetched = try {
            withTimeoutOrNull(fetchTimeoutMillis) { provider.fetchExact(request) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return denied(ExternalUsageAggregateFetchDenyReason.PROVIDER_FAILED)
        } ?: return denied(ExternalUsageAggregateFetchDenyReason.PROVIDER_TIMEOUT)
        // This rejects a statement for a different scope, bucket or revision even when the
        // provider call itself succeeded.
        if (!fetched.statement.exactlyMatches(request)) {
            return denied(ExternalUsageAggregateFetchDenyReason.PROVIDER_SCOPE_MISMATCH)
        }
        val execution = try {
            reconciliation.reconcile(query, fetched, nowEpochSeconds)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A thrown reconciliation error is reported as DEPENDENCY_FAILED, which keeps it apart
            // from a Denied decision returned by reconciliation.
            return denied(
                reason = ExternalUsageAggregateFetchDenyReason.RECONCILIATION_DENIED,
                reconciliationReason = ExternalUsageReconciliationRunDenyReason.DEPENDENCY_FAILED,
            )
        }
        return when (execution) {
            ExternalUsageReconciliationRunDecision.Disabled -> denied(
                ExternalUsageAggregateFetchDenyReason.RECONCILIATION_DISABLED,
            )
            is ExternalUsageReconciliationRunDecision.Denied -> denied(
                reason = ExternalUsageAggregateFetchDenyReason.RECONCILIATION_DENIED,
                reconciliationReason = execution.reason,
            )
            is ExternalUsageReconciliationRunDecision.Completed ->
                ExternalUsageAggregateFetchDecision.Completed(
                    outcome = execution.outcome,
                    comparisonOutcome = execution.comparisonOutcome,
                )
        }
    }

    private fun denied(
        reason: ExternalUsageAggregateFetchDenyReason,
        reconciliationReason: ExternalUsageReconciliationRunDenyReason? = null,
    ): ExternalUsageAggregateFetchDecision.Denied =
        ExternalUsageAggregateFetchDecision.Denied(reason, reconciliationReason)
}

private const val DefaultProviderFetchTimeoutMillis = 2_000L
private const val MaximumProviderFetchTimeoutMillis = 30_000L
/**
 * The whole id must be 8 to 128 lowercase characters and start with a letter or digit, so
 * "tenant01" matches and "tenant1" does not.
 */
internal val ProviderFetchTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
/**
 * 31 days equals 2,678,400 seconds.
 */
private const val MaximumProviderBucketSeconds = 31L * 24L * 60L * 60L
private const val MaximumProviderTenantCohort = 128
private const val MaximumProviderBindings = 512

/**
 * Start 0 with end 2,678,400 is valid; end 2,678,401, or an end equal to the start, is rejected.
 */
private fun UsageLedgerAggregateQuery.hasValidBucket(): Boolean = persistenceBucketStartEpochSeconds >= 0 &&
        persistenceBucketEndEpochSeconds > persistenceBucketStartEpochSeconds &&
        persistenceBucketEndEpochSeconds - persistenceBucketStartEpochSeconds <= MaximumProviderBucketSeconds

/**
 * All seven fields must agree; scope uses sameScopeAs, not plain equality.
 */
private fun ProviderUsageAggregateStatement.exactlyMatches(
    request: ExternalUsageAggregateProviderRequest,
): Boolean = scope.sameScopeAs(request.scope) &&
        kind == request.kind &&
        unit == request.unit &&
        source == request.source &&
        bucketStartEpochSeconds == request.bucketStartEpochSeconds &&
        bucketEndEpochSeconds == request.bucketEndEpochSeconds &&
        signingKeyRevision == request.signingKeyRevision
