/*
 * Comparison helpers for ledger events. replayKey identifies an event by its source plus source
 * event id. samePayloadAs requires every field to match, while sameCorrectionScopeAs matches only
 * where, what and when something was measured. Both comparisons delegate the scope part to
 * sameScopeAs.
 */
@file:JvmName("UsageLedgerRepositoryKt")

package app.superchat.messaging.server

/**
 * The same sourceEventId under two different sources gives two distinct keys.
 */
internal fun UsageLedgerEvent.replayKey(): UsageReplayKey =
    UsageReplayKey(source = source, sourceEventId = sourceEventId)

fun UsageLedgerEvent.samePayloadAs(other: UsageLedgerEvent): Boolean =
    scope.sameScopeAs(other.scope) &&
        kind == other.kind &&
        unit == other.unit &&
        source == other.source &&
        sourceEventId == other.sourceEventId &&
        bucketStartEpochSeconds == other.bucketStartEpochSeconds &&
        bucketEndEpochSeconds == other.bucketEndEpochSeconds &&
        observedAtEpochSeconds == other.observedAtEpochSeconds &&
        quantity == other.quantity &&
        adjustment == other.adjustment &&
        correctsSourceEventId == other.correctsSourceEventId

/**
 * Leaves out sourceEventId, observedAt, quantity, adjustment and correctsSourceEventId, so two
 * events that differ only in those still match.
 */
fun UsageLedgerEvent.sameCorrectionScopeAs(other: UsageLedgerEvent): Boolean =
    scope.sameScopeAs(other.scope) &&
        kind == other.kind &&
        unit == other.unit &&
        source == other.source &&
        bucketStartEpochSeconds == other.bucketStartEpochSeconds &&
        bucketEndEpochSeconds == other.bucketEndEpochSeconds

/**
 * Compares all nine scope fields one by one, including both revisions, so the same tenant and
 * space under a newer policy revision counts as a different scope.
 */
fun UsageScopeAuthority.sameScopeAs(other: UsageScopeAuthority): Boolean =
    tenantId == other.tenantId &&
        spaceId == other.spaceId &&
        product == other.product &&
        edition == other.edition &&
        deploymentId == other.deploymentId &&
        poolId == other.poolId &&
        resource == other.resource &&
        policyRevision == other.policyRevision &&
        topologyRevision == other.topologyRevision
