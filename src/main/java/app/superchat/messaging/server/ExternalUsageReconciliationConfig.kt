/*
 * Validates a tenant cohort and its signing-key bindings at construction, then checks whether a
 * batch of aggregate queries covers exactly that cohort under one expected key revision.
 */
package app.superchat.messaging.server

public data class ExternalUsageReconciliationConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
    val bindings: List<ExternalUsageReconciliationBinding> = emptyList(),
    val maximumFreshnessSeconds: Long = 900,
) {
    init {
        require(tenantIds.all(activeSeatTenantId::matches)) { "usage_reconciliation_tenant_cohort_invalid" }
        require(bindings.all { binding -> binding.scope.tenantId in tenantIds }) { "usage_reconciliation_binding_outside_cohort" }
        require(bindings.map(ExternalUsageReconciliationBinding::authorityKey).distinct().size == bindings.size) { "usage_reconciliation_binding_ambiguous" }
        require(maximumFreshnessSeconds in 1..86_400) { "usage_reconciliation_freshness_invalid" }
    }

    /**
     * True only when enabled, the revision is positive, queries are non-empty, the queries'
     * tenants equal tenantIds exactly, each query matches exactly one binding at that revision,
     * and every binding is at that revision and matched by some query; for example, one binding
     * still on revision 3 when 4 is expected makes it false.
     */
    fun authorizesOnly(
        queries: List<UsageLedgerAggregateQuery>,
        expectedSigningKeyRevision: Long,
    ): Boolean =
        enabled &&
            expectedSigningKeyRevision > 0 &&
            queries.isNotEmpty() &&
            tenantIds == queries.map { query -> query.persistenceScope.tenantId }.toSet() &&
            queries.all { query ->
                bindings.count { binding ->
                    binding.matches(query) && binding.signingKeyRevision == expectedSigningKeyRevision
                } == 1
            } &&
            bindings.all { binding ->
                binding.signingKeyRevision == expectedSigningKeyRevision &&
                    queries.any(binding::matches)
            }
}
