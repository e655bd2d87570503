/*
 * Identifies one exact ledger aggregate bucket by scope, kind, unit, source and bucket bounds, and
 * is built only through exact(). matches tells whether an existing event belongs to that bucket.
 * It compares scope with sameScopeAs and every other field by plain equality. persistedEvent
 * stamps a new event with those same six fields plus the caller's per-event values, so an event
 * built from a query matches that query.
 */
package app.superchat.messaging.server

/** Exact scoped aggregate target for a durable ledger append. */
class UsageLedgerAggregateQuery private constructor(
    private val scope: UsageScopeAuthority,
    private val kind: UsageKind,
    private val unit: UsageUnit,
    private val source: UsageSource,
    private val bucketStartEpochSeconds: Long,
    private val bucketEndEpochSeconds: Long,
) {
    val persistenceScope: UsageScopeAuthority get() = scope
    val persistenceKind: UsageKind get() = kind
    val persistenceUnit: UsageUnit get() = unit
    val persistenceSource: UsageSource get() = source
    val persistenceBucketStartEpochSeconds: Long get() = bucketStartEpochSeconds
    val persistenceBucketEndEpochSeconds: Long get() = bucketEndEpochSeconds

    /**
     * Both bucket bounds must be equal. An event whose range only overlaps this bucket, or differs
     * by one second, does not match.
     */
    internal fun matches(event: UsageLedgerEvent): Boolean =
        scope.sameScopeAs(event.scope) &&
            kind == event.kind &&
            unit == event.unit &&
            source == event.source &&
            bucketStartEpochSeconds == event.bucketStartEpochSeconds &&
            bucketEndEpochSeconds == event.bucketEndEpochSeconds

    /**
     * Only per-event values come from the caller, so the bucket identity cannot be changed here.
     */
    fun persistedEvent(
        sourceEventId: String,
        observedAtEpochSeconds: Long,
        quantity: Long,
        adjustment: UsageAdjustment,
        correctsSourceEventId: String?,
    ): UsageLedgerEvent = UsageLedgerEvent(
        scope = scope,
        kind = kind,
        unit = unit,
        source = source,
        sourceEventId = sourceEventId,
        bucketStartEpochSeconds = bucketStartEpochSeconds,
        bucketEndEpochSeconds = bucketEndEpochSeconds,
        observedAtEpochSeconds = observedAtEpochSeconds,
        quantity = quantity,
        adjustment = adjustment,
        correctsSourceEventId = correctsSourceEventId,
    )

    companion object {
        fun exact(
            scope: UsageScopeAuthority,
            kind: UsageKind,
            unit: UsageUnit,
            source: UsageSource,
            bucketStartEpochSeconds: Long,
            bucketEndEpochSeconds: Long,
        ): UsageLedgerAggregateQuery = UsageLedgerAggregateQuery(
            scope, kind, unit, source, bucketStartEpochSeconds, bucketEndEpochSeconds)
    }
}
