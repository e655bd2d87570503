/*
 * Checks a tenant and binding cohort once, at construction, and then decides whether queries are
 * authorized under one expected signing key revision. authorizesExactly handles a single query: it
 * needs the config enabled, a positive revision, a tenant in the cohort and exactly one matching
 * binding on that revision. authorizesOnly applies that check to a whole batch, and also requires
 * the batch to cover every configured tenant and binding.
 */
package app.superchat.messaging.server

data class ExternalUsageAggregateFetchConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
    val bindings: List<ExternalUsageReconciliationBinding> = emptyList(),
    val fetchTimeoutMillis: Long = 2_000,
) {
    init {
        // Any breach throws IllegalArgumentException with the given message, so an over-sized or
        // malformed cohort never yields a usable instance.
        require(tenantIds.size <= 128) { "usage_provider_fetch_tenant_cohort_too_large" }
        require(bindings.size <= 512) { "usage_provider_fetch_binding_cohort_too_large" }
        require(tenantIds.all(ProviderFetchTenantId::matches)) {
            "usage_provider_fetch_tenant_cohort_invalid"
        }
        // Bindings whose tenant is outside the cohort are rejected here, so no binding can
        // authorize a tenant the first check would refuse.
        require(bindings.all { it.scope.tenantId in tenantIds }) {
            "usage_provider_fetch_binding_outside_cohort"
        }
        // If two bindings share an authorityKey, construction fails.
        require(bindings.map(ExternalUsageReconciliationBinding::authorityKey).distinct().size == bindings.size) {
            "usage_provider_fetch_binding_ambiguous"
        }
        // The range is inclusive, so values from 1 to 30,000 ms pass, including the default of
        // 2,000.
        require(fetchTimeoutMillis in 1..30_000) { "usage_provider_fetch_timeout_invalid" }
    }

    fun authorizesExactly(
        query: UsageLedgerAggregateQuery,
        expectedSigningKeyRevision: Long,
    ): Boolean {
        if (
            !enabled ||
            expectedSigningKeyRevision <= 0 ||
            query.persistenceScope.tenantId !in tenantIds
        ) {
            return false
        }
        // Counting instead of using any() means two bindings that both match on the same revision
        // give 2, which denies the query.
        val matchingBindings = bindings.count { binding ->
            binding.matches(query) &&
                binding.signingKeyRevision == expectedSigningKeyRevision
        }
        return matchingBindings == 1
    }

    fun authorizesOnly(
        queries: List<UsageLedgerAggregateQuery>,
        expectedSigningKeyRevision: Long,
    ): Boolean {
        // An empty batch is denied rather than being vacuously authorized.
        if (queries.isEmpty()) return false
        val queryTenantIds = queries.map { it.persistenceScope.tenantId }.toSet()
        // Set equality also fails when a configured tenant has no query, for example a cohort {a,
        // b} with queries only for a.
        if (tenantIds != queryTenantIds) return false
        if (queries.any { !authorizesExactly(it, expectedSigningKeyRevision) }) return false
        // Every configured binding must be on the expected revision and used by at least one query.
        if (bindings.any { binding ->
                binding.signingKeyRevision != expectedSigningKeyRevision ||
                    queries.none(binding::matches)
            }
        ) {
            return false
        }
        return true
    }

    override fun toString(): String = "ExternalUsageAggregateFetchConfig(REDACTED)"
}
