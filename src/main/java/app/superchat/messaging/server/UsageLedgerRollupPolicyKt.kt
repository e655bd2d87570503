/*
 * Helpers behind the rollup policy. They hold the aggregate equality that every event in a batch
 * must share with the first, the test that selects snapshot handling, and the deterministic byte
 * payload that is hashed into a snapshot version.
 */
@file:JvmName("UsageLedgerRollupPolicyKt")

package app.superchat.messaging.server

/**
 * A stored digest must be exactly 64 lowercase hex characters, the length of a hex SHA-256.
 */
internal val UsageLedgerSnapshotDigest = Regex("^[a-f0-9]{64}\$")

internal fun UsageLedgerEvent.sameAggregateAs(other: UsageLedgerEvent): Boolean =
    scope.sameScopeAs(other.scope) &&
        kind == other.kind &&
        unit == other.unit &&
        source == other.source &&
        bucketStartEpochSeconds == other.bucketStartEpochSeconds &&
        bucketEndEpochSeconds == other.bucketEndEpochSeconds

internal fun UsageKind.isSnapshot(): Boolean =
    this == UsageKind.ACTIVE_SEAT_SNAPSHOT || this == UsageKind.STORED_BYTES_SNAPSHOT

// Header line describing the aggregate, followed by one sorted line per event.
internal fun List<UsageLedgerEvent>.canonicalSnapshotPayload(): ByteArray {
    val first = first()
    val header = listOf(
        "usage-ledger-snapshot-v1",
        first.scope.tenantId,
        first.scope.spaceId,
        first.scope.product.name,
        first.scope.edition.name,
        first.scope.deploymentId,
        first.scope.poolId,
        first.scope.resource.name,
        first.scope.policyRevision.toString(),
        first.scope.topologyRevision.toString(),
        first.kind.name,
        first.unit.name,
        first.source.name,
        first.bucketStartEpochSeconds.toString(),
        first.bucketEndEpochSeconds.toString(),
        size.toString(),
    )
    // Sorting by source event id, then adjustment name, makes the bytes independent of input
    // order, so the same events in any order give the same digest.
    val body = sortedWith(compareBy(UsageLedgerEvent::sourceEventId, { it.adjustment.name })).joinToString("\n") { event ->
        listOf(
            event.sourceEventId,
            event.observedAtEpochSeconds.toString(),
            event.quantity.toString(),
            event.adjustment.name,
            event.correctsSourceEventId.orEmpty(),
        ).joinToString("\u001F")
    }
    return (header.joinToString("\u001F") + "\n$body").encodeToByteArray()
}
