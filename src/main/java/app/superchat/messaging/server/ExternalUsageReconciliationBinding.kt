/*
 * Ties external usage reconciliation to one capacity-pool scope and one kind, unit and source,
 * along with a signing key revision and a tolerance. Because the constructor is private, the
 * factory is the only way to build one, and it checks its inputs first. The matches method tests a
 * ledger query against the binding, and authorityKey flattens the scope and measurement into a
 * single string.
 */
package app.superchat.messaging.server

class ExternalUsageReconciliationBinding private constructor(
    internal val scope: UsageScopeAuthority,
    internal val kind: UsageKind,
    internal val unit: UsageUnit,
    internal val source: UsageSource,
    internal val signingKeyRevision: Long,
    internal val absoluteTolerance: Long,
) {
    /**
     * Only scope, kind, unit and source are compared, so bindings that differ just in key revision
     * or tolerance match the same queries.
     */
    internal fun matches(query: UsageLedgerAggregateQuery): Boolean {
        val aggregateScope = query.persistenceScope
        return scope.sameScopeAs(aggregateScope) &&
            kind == query.persistenceKind &&
            unit == query.persistenceUnit &&
            source == query.persistenceSource
    }

    // Fields joined with the ASCII unit separator.
    internal fun authorityKey(): String = listOf(
        scope.tenantId,
        scope.spaceId,
        scope.product.name,
        scope.edition.name,
        scope.deploymentId,
        scope.poolId,
        scope.resource.name,
        scope.policyRevision.toString(),
        scope.topologyRevision.toString(),
        kind.name,
        unit.name,
        source.name,
    ).joinToString(separator = "\u001F")

    companion object {
        fun from(
            selection: ProfileCapacityPoolSelection,
            kind: UsageKind,
            unit: UsageUnit,
            source: UsageSource,
            signingKeyRevision: Long,
            absoluteTolerance: Long,
        ): ExternalUsageReconciliationBinding {
            // A failed require throws IllegalArgumentException with the quoted message, and the
            // checks run in this order.
            require(kind.accepts(unit, source)) { "usage_reconciliation_measurement_invalid" }
            require(signingKeyRevision > 0) { "usage_reconciliation_key_revision_invalid" }
            // The range is inclusive: 0 and 1_000_000_000_000 pass, while -1 or 1_000_000_000_001
            // throws.
            require(absoluteTolerance in 0..1_000_000_000_000L) {
                "usage_reconciliation_tolerance_invalid"
            }
            return ExternalUsageReconciliationBinding(
                scope = UsageScopeAuthority.from(selection),
                kind = kind,
                unit = unit,
                source = source,
                signingKeyRevision = signingKeyRevision,
                absoluteTolerance = absoluteTolerance,
            )
        }
    }
}
