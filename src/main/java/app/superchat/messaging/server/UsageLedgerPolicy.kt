/*
 * Turns raw usage measurements into ledger events. propose first checks the on switch and tenant
 * admission, then runs the scope, measurement, event id, bucket, quantity and correction checks in
 * that fixed order. It returns Denied with the first failing reason, or Ready with an event that
 * holds the inputs unchanged. With the default constructor every call returns Disabled.
 */
package app.superchat.messaging.server

class UsageLedgerPolicy(
    private val enabled: Boolean = false,
    admittedTenantIds: Set<String> = emptySet(),
) {
    /**
     * toSet gives the policy its own set, so later changes to a mutable set the caller passed in
     * do not change which tenants are admitted.
     */
    private val admittedTenantIds = admittedTenantIds.toSet()

    fun propose(
        scope: UsageScopeAuthority,
        kind: UsageKind,
        unit: UsageUnit,
        source: UsageSource,
        sourceEventId: String,
        bucketStartEpochSeconds: Long,
        bucketEndEpochSeconds: Long,
        observedAtEpochSeconds: Long,
        quantity: Long,
        adjustment: UsageAdjustment = UsageAdjustment.ADD,
        correctsSourceEventId: String? = null,
    ): UsageLedgerDecision {
        // This runs before any validation, so a malformed measurement from a tenant that is not
        // admitted yields Disabled, not Denied.
        if (!enabled || scope.tenantId !in admittedTenantIds) return UsageLedgerDecision.Disabled
        if (!scope.isEligible()) return denied(UsageLedgerDenyReason.SCOPE_NOT_ELIGIBLE)
        if (!kind.accepts(unit, source)) return denied(UsageLedgerDenyReason.MEASUREMENT_MISMATCH)
        if (!SourceEventIdPattern.matches(sourceEventId)) {
            return denied(UsageLedgerDenyReason.EVENT_ID_INVALID)
        }
        if (!validBucket(bucketStartEpochSeconds, bucketEndEpochSeconds, observedAtEpochSeconds)) {
            return denied(UsageLedgerDenyReason.TIME_BUCKET_INVALID)
        }
        // Quantity must be strictly positive because direction is carried by adjustment: a
        // reduction is SUBTRACT with a positive quantity, and zero is rejected.
        if (quantity <= 0L) return denied(UsageLedgerDenyReason.QUANTITY_INVALID)
        if (!validCorrection(sourceEventId, adjustment, correctsSourceEventId)) {
            return denied(UsageLedgerDenyReason.CORRECTION_INVALID)
        }
        return UsageLedgerDecision.Ready(
            UsageLedgerEvent(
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
            ),
        )
    }

    private fun denied(reason: UsageLedgerDenyReason): UsageLedgerDecision.Denied =
        UsageLedgerDecision.Denied(reason)
}
