/*
 * Validation rules behind UsageLedgerPolicy.propose: scope eligibility, the fixed pairing of each
 * usage kind with one unit and one source, the shape of a correction, and time-bucket bounds. All
 * are pure functions of their arguments. The event id pattern is shared by the id check and the
 * correction target check.
 */
@file:JvmName("UsageLedgerPolicyKt")

package app.superchat.messaging.server

/**
 * 31 days: 31 * 24 * 60 * 60 = 2,678,400 seconds, the widest bucket validBucket accepts.
 */
private const val MaximumBucketSeconds = 31 * 24 * 60 * 60L

/**
 * Exactly 64 lowercase hex characters; uppercase letters or any other length fail.
 */
internal val SourceEventIdPattern = Regex("^[a-f0-9]{64}$")

internal fun UsageScopeAuthority.isEligible(): Boolean {
    // Every identifier must be non-blank and both revisions at least 1 before the product and
    // edition pairing is checked.
    if (tenantId.isBlank() || spaceId.isBlank() || deploymentId.isBlank() || poolId.isBlank()) return false
    if (policyRevision <= 0L || topologyRevision <= 0L) return false
    // Personal products need the personal edition; corporate products must not use it.
    return (product == SpaceProduct.Personal && edition == SpaceEdition.Personal) ||
        (product == SpaceProduct.Corp && edition != SpaceEdition.Personal)
}

fun UsageKind.accepts(
    unit: UsageUnit,
    source: UsageSource,
): Boolean = when (this) {
    // The when has no else branch, so each UsageKind needs its own case here; the two AI kinds
    // share a source and differ only by unit.
    UsageKind.ACTIVE_SEAT_SNAPSHOT ->
        unit == UsageUnit.COUNT && source == UsageSource.MEMBERSHIP_SNAPSHOT
    UsageKind.STORED_BYTES_SNAPSHOT ->
        unit == UsageUnit.BYTES && source == UsageSource.OBJECT_INVENTORY
    UsageKind.INGRESS_BYTES,
    UsageKind.EGRESS_BYTES,
    -> unit == UsageUnit.BYTES && source == UsageSource.EDGE_METER
    UsageKind.PARTICIPANT_DURATION ->
        unit == UsageUnit.MILLISECONDS && source == UsageSource.LIVEKIT_PARTICIPANT_SESSION
    UsageKind.RECORDER_DURATION ->
        unit == UsageUnit.MILLISECONDS && source == UsageSource.RECORDER_SESSION
    UsageKind.AI_ACTIONS ->
        unit == UsageUnit.COUNT && source == UsageSource.AI_PROVIDER
    UsageKind.AI_TOKENS ->
        unit == UsageUnit.TOKENS && source == UsageSource.AI_PROVIDER
}

// A subtraction must point at a different, well-formed event; an addition must not point at any.
internal fun validCorrection(
    sourceEventId: String,
    adjustment: UsageAdjustment,
    correctsSourceEventId: String?,
): Boolean = when (adjustment) {
    UsageAdjustment.ADD -> correctsSourceEventId == null
    // A null target makes the safe call yield null, which is not true, so SUBTRACT without a
    // target fails.
    UsageAdjustment.SUBTRACT ->
        correctsSourceEventId?.matches(SourceEventIdPattern) == true &&
            correctsSourceEventId != sourceEventId
}

/**
 * The bucket is half-open, [start, end): with start 0 and end 3600, observedAt 0 through 3599
 * passes but 3600 fails, and a 2,678,401-second span fails the width limit.
 */
internal fun validBucket(
    start: Long,
    end: Long,
    observedAt: Long,
): Boolean = start >= 0L &&
    end > start &&
    end - start <= MaximumBucketSeconds &&
    start <= observedAt &&
    observedAt < end
