/*
 * Describes one provider usage total for a scoped time bucket and derives two digests from it. The
 * key digest covers only identity fields: scope, kind, unit, source and bucket bounds. The
 * canonical digest adds quantity, observation time, aggregate revision and signing key revision.
 * Both join their fields with the U+001F unit separator under different version tags.
 */
package app.superchat.messaging.server

data class ProviderUsageAggregateStatement(
    val scope: UsageScopeAuthority,
    val kind: UsageKind,
    val unit: UsageUnit,
    val source: UsageSource,
    val bucketStartEpochSeconds: Long,
    val bucketEndEpochSeconds: Long,
    val quantity: Long,
    val observedAtEpochSeconds: Long,
    val aggregateRevision: Long,
    val signingKeyRevision: Long,
) {
    fun canonicalDigest(): String = SafetyReportPlatformDigest.sha256(canonicalPayload())

    internal fun canonicalPayload(): ByteArray = canonicalInput().encodeToByteArray()

    /**
     * Quantity and revisions are left out here, so two statements for the same scope and bucket
     * share this digest even when their totals differ.
     */
    internal fun aggregateKeyDigest(): String = SafetyReportPlatformDigest.sha256(
        listOf(
            "provider-usage-aggregate-key-v1",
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
            bucketStartEpochSeconds.toString(),
            bucketEndEpochSeconds.toString(),
        ).joinToString(separator = "\u001F").encodeToByteArray(),
    )

    /**
     * Field order fixes the digest, so reordering, adding or removing an entry changes the digest
     * of every statement.
     */
    private fun canonicalInput(): String = listOf(
        "provider-usage-aggregate-v1",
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
        bucketStartEpochSeconds.toString(),
        bucketEndEpochSeconds.toString(),
        quantity.toString(),
        observedAtEpochSeconds.toString(),
        aggregateRevision.toString(),
        signingKeyRevision.toString(),
    ).joinToString(separator = "\u001F")
}
