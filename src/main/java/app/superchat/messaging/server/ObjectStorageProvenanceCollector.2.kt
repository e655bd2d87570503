package app.superchat.messaging.server

// Upper bound for collector timeouts, one minute.
private const val MaximumProvenanceCollectorTimeoutMillis: Long = 60_000L

// Digests the selected pool coordinate together with the database recovery
// point and the provider's immutable checkpoint.
private fun exactRecoveryPointBindingDigest(
    selection: ProfileCapacityPoolSelection,
    database: DatabaseStoredObjectSnapshot,
    provider: ProviderStoredObjectSnapshot,
): String = SafetyReportPlatformDigest.sha256(
    listOf(
        "object-storage-recovery-point-binding-v1",
        selection.scope.tenantId,
        selection.scope.spaceId,
        selection.scope.deploymentId,
        selection.poolId,
        selection.topologyRevision.toString(),
        database.recoveryPointEpochSeconds.toString(),
        database.recoveryPointDigest,
        database.sourceWatermark.toString(),
        database.schemaRevision.toString(),
        database.canonicalDigest,
        provider.immutableCheckpointDigest,
    ).joinToString(separator = "\u001F").encodeToByteArray(),
)

/**
 * Only sourceReferenceDigest changes. It is re-derived from the binding digest, kind and key
 * fingerprint, so the same row under another recovery point gets a different reference. All other
 * fields are copied unchanged.
 */
private fun ObjectStorageProvenanceSealRow.bindToRecoveryPoint(
    recoveryPointBindingDigest: String,
): ObjectStorageProvenanceSealRow =
    ObjectStorageProvenanceSealRow(
        sourceReferenceDigest = SafetyReportPlatformDigest.sha256(
            listOf(
                "object-storage-recovery-point-row-v1",
                recoveryPointBindingDigest,
                kind.name,
                keyFingerprintSha256,
            ).joinToString(separator = "\u001F").encodeToByteArray(),
        ),
        keyFingerprintSha256 = keyFingerprintSha256,
        kind = kind,
        state = state,
        bytes = bytes,
        contentSha256Base64Url = contentSha256Base64Url,
    )

/**
 * Matches rows to expectations by (kind, key fingerprint), ignoring order. An empty list matches
 * empty expectations.
 */
private fun List<ObjectStorageProvenanceSealRow>.exactlyMatch(
    expectations: List<DatabaseStoredObjectExpectation>,
): Boolean {
    if (size != expectations.size) return false
    val expectationsByFact = expectations.associateBy { it.kind to it.keyFingerprintSha256 }
    // Duplicate (kind, fingerprint) keys among the expectations reject the whole match.
    if (expectationsByFact.size != expectations.size) return false
    return all { row ->
        val expectation = expectationsByFact[row.kind to row.keyFingerprintSha256] ?: return false
        row.state == expectation.state &&
            row.bytes == expectation.bytes &&
            row.contentSha256Base64Url == expectation.contentSha256Base64Url
    }
}

/**
 * Equal totals are not enough. Every discrepancy counter must be zero, and a truncated report is
 * rejected because it may omit mismatches.
 */
private fun ObjectStorageReconciliationReport.isExactMatch(): Boolean =
    expectedObjectCount == observedObjectCount &&
        expectedBytes == observedBytes &&
        missingCount == 0 &&
        orphanCount == 0 &&
        sizeMismatchCount == 0 &&
        digestMismatchCount == 0 &&
        digestUnavailableCount == 0 &&
        reportedMismatchCount == 0 &&
        !reportTruncated

/**
 * The when has no else, so a new coordinator reason breaks compilation until it is mapped here.
 */
private fun ObjectStorageSnapshotCoordinatorDenyReason.toCollectorReason(): ObjectStorageProvenanceCollectorDenyReason =
    when (this) {
        ObjectStorageSnapshotCoordinatorDenyReason.OUTSIDE_AUTHORITY ->
            ObjectStorageProvenanceCollectorDenyReason.OUTSIDE_AUTHORITY
        ObjectStorageSnapshotCoordinatorDenyReason.DATABASE_TIMEOUT ->
            ObjectStorageProvenanceCollectorDenyReason.DATABASE_TIMEOUT
        ObjectStorageSnapshotCoordinatorDenyReason.DATABASE_UNAVAILABLE ->
            ObjectStorageProvenanceCollectorDenyReason.DATABASE_UNAVAILABLE
        ObjectStorageSnapshotCoordinatorDenyReason.DATABASE_SNAPSHOT_INVALID ->
            ObjectStorageProvenanceCollectorDenyReason.DATABASE_COLLECTION_INVALID
        ObjectStorageSnapshotCoordinatorDenyReason.PROVIDER_TIMEOUT ->
            ObjectStorageProvenanceCollectorDenyReason.PROVIDER_TIMEOUT
        ObjectStorageSnapshotCoordinatorDenyReason.PROVIDER_UNAVAILABLE ->
            ObjectStorageProvenanceCollectorDenyReason.PROVIDER_UNAVAILABLE
        ObjectStorageSnapshotCoordinatorDenyReason.RECONCILIATION_DENIED ->
            ObjectStorageProvenanceCollectorDenyReason.SNAPSHOT_RECONCILIATION_DENIED
    }
