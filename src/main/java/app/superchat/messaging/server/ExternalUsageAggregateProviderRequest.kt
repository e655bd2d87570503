/*
 * Parameters for one provider fetch: scope, usage kind, unit, source, a bucket window in epoch
 * seconds, and a signing key revision.
 */
package app.superchat.messaging.server

class ExternalUsageAggregateProviderRequest(
    val scope: UsageScopeAuthority,
    val kind: UsageKind,
    val unit: UsageUnit,
    val source: UsageSource,
    val bucketStartEpochSeconds: Long,
    val bucketEndEpochSeconds: Long,
    val signingKeyRevision: Long,
) {
    /**
     * Fixed text keeps every field out of logs.
     */
    override fun toString(): String = "ExternalUsageAggregateProviderRequest(REDACTED)"
}
