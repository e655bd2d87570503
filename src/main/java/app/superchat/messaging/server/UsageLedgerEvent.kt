/*
 * Immutable record of one validated usage measurement: the scope it belongs to, what was measured,
 * its time bucket, its quantity, and any correction target.
 */
package app.superchat.messaging.server

class UsageLedgerEvent(
    val scope: UsageScopeAuthority,
    val kind: UsageKind,
    val unit: UsageUnit,
    val source: UsageSource,
    val sourceEventId: String,
    val bucketStartEpochSeconds: Long,
    val bucketEndEpochSeconds: Long,
    val observedAtEpochSeconds: Long,
    val quantity: Long,
    val adjustment: UsageAdjustment,
    val correctsSourceEventId: String?,
)
