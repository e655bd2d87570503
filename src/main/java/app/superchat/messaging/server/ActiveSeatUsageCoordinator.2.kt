package app.superchat.messaging.server

/**
 * 24 × 60 × 60 = 86,400 seconds, one day.
 */
internal const val DefaultMaximumActiveSeatBucketSeconds = 24L * 60L * 60L
/**
 * 31 × 86,400 = 2,678,400 seconds. The config rejects longer buckets.
 */
internal const val MaximumActiveSeatBucketSeconds = 31L * 24L * 60L * 60L

/**
 * Each collection outcome maps to the run outcome of the same name. The exhaustive when fails to
 * compile until a new constant is mapped.
 */
private fun ActiveSeatUsageCollectionOutcome.toRunOutcome(): ActiveSeatUsageRunOutcome = when (this) {
    ActiveSeatUsageCollectionOutcome.DISABLED -> ActiveSeatUsageRunOutcome.DISABLED
    ActiveSeatUsageCollectionOutcome.OUTSIDE_COHORT -> ActiveSeatUsageRunOutcome.OUTSIDE_COHORT
    ActiveSeatUsageCollectionOutcome.AUTHORITY_DENIED -> ActiveSeatUsageRunOutcome.AUTHORITY_DENIED
    ActiveSeatUsageCollectionOutcome.CATALOG_DENIED -> ActiveSeatUsageRunOutcome.CATALOG_DENIED
    ActiveSeatUsageCollectionOutcome.POLICY_DENIED -> ActiveSeatUsageRunOutcome.POLICY_DENIED
    ActiveSeatUsageCollectionOutcome.APPENDED -> ActiveSeatUsageRunOutcome.APPENDED
    ActiveSeatUsageCollectionOutcome.REPLAYED -> ActiveSeatUsageRunOutcome.REPLAYED
    ActiveSeatUsageCollectionOutcome.REPOSITORY_DENIED -> ActiveSeatUsageRunOutcome.REPOSITORY_DENIED
    ActiveSeatUsageCollectionOutcome.FAILED -> ActiveSeatUsageRunOutcome.FAILED
}
