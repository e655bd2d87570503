package app.superchat.messaging.server

private const val DefaultProviderFetchTimeoutMillis = 2_000L
private const val MaximumProviderFetchTimeoutMillis = 30_000L
private val ProviderFetchTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
/**
 * 31 days in seconds: 31 × 24 × 60 × 60 = 2,678,400.
 */
private const val MaximumProviderBucketSeconds = 31L * 24L * 60L * 60L
private const val MaximumProviderTenantCohort = 128
private const val MaximumProviderBindings = 512

/**
 * Start must be non-negative, end strictly later, and the span at most 31 days.
 */
private fun UsageLedgerAggregateQuery.hasValidBucket(): Boolean = persistenceBucketStartEpochSeconds >= 0 &&
        persistenceBucketEndEpochSeconds > persistenceBucketStartEpochSeconds &&
        persistenceBucketEndEpochSeconds - persistenceBucketStartEpochSeconds <= MaximumProviderBucketSeconds

/**
 * Every field, signing key revision included, must equal the request's; any single difference
 * rejects the statement.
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
