/*
 * Collects object-storage provenance for a selected capacity pool and seals it under a manifest
 * revision. collect runs a snapshot reconciliation coordinator whose two ports wrap the injected
 * database and provider ports, capturing the database collection and the provider snapshot into
 * local variables as a side effect so they can be reused after reconciliation. If the
 * reconciliation report is an exact match, each database row is rebound to a digest that ties
 * together the pool selection, the database recovery point and the provider checkpoint. The seal
 * policy then authorizes a request, and the seal port is called under a timeout. Most failures
 * become a Denied decision carrying a collector reason and, where available, a snapshot or seal
 * reason.
 */
package app.superchat.messaging.server

import java.util.concurrent.CancellationException

import kotlin.NoWhenBranchMatchedException

import kotlinx.coroutines.withTimeoutOrNull

internal class ObjectStorageProvenanceCollector(
    config: ObjectStorageProvenanceCollectorConfig = ObjectStorageProvenanceCollectorConfig(),
    private val databasePort: ObjectStorageProvenanceDatabaseCollectionPort,
    private val providerPort: ProviderObjectStorageSnapshotPort,
    private val sealPort: ObjectStorageProvenanceSealPort,
) {
    private val enabled = config.enabled
    /**
     * Derived settings are computed once at construction, so every collect call on this instance
     * uses the same reconciliation, coordinator and seal configuration.
     */
    private val reconciliationConfig = config.reconciliationConfig()
    private val coordinatorConfig = config.coordinatorConfig()
    private val sealPolicy = ObjectStorageProvenanceSealPolicy(config.sealConfig())
    private val sealTimeoutMillis = config.sealTimeoutMillis

    suspend fun collect(
        selection: ProfileCapacityPoolSelection,
        manifestRevision: Long,
    ): ObjectStorageProvenanceCollectorDecision {
        if (!enabled) {
            return ObjectStorageProvenanceCollectorDecision.Disabled
        }
        // A non-positive revision is rejected before any port is read, and is reported as a seal
        // denial with MANIFEST_REVISION_INVALID.
        if (manifestRevision <= 0L) {
            return denied(
                ObjectStorageProvenanceCollectorDenyReason.SEAL_DENIED,
                sealReason = ObjectStorageProvenanceSealDenyReason.MANIFEST_REVISION_INVALID,
            )
        }

        // Filled in by the coordinator ports so the reads can be reused after reconciliation.
        var preparationDenial: ObjectStorageProvenanceCollectorDecision.Denied? = null
        // Staying null after reconcile means the coordinator never completed that read; both
        // captures are checked again before they are used.
        var databaseCollection: ObjectStorageProvenanceDatabaseCollection? = null
        var providerSnapshot: ProviderStoredObjectSnapshot? = null
        val coordinator =
            ObjectStorageSnapshotReconciliationCoordinator(
                reconciliationConfig = reconciliationConfig,
                coordinatorConfig = coordinatorConfig,
                databasePort =
                    object : DatabaseObjectStorageSnapshotPort {
                        override suspend fun readExactSnapshot(
                            request: DatabaseObjectStorageSnapshotRequest,
                        ): DatabaseStoredObjectSnapshot {
                            val collection = databasePort.readExactCollection(request)
                            // Rows must match the snapshot's expectations one for one before the
                            // snapshot reaches the coordinator. The denial is stored before
                            // throwing, so the Denied branch after reconcile returns this specific
                            // reason instead of the coordinator's mapped one.
                            if (!collection.rows.exactlyMatch(collection.snapshot.expectations)) {
                                preparationDenial =
                                    denied(ObjectStorageProvenanceCollectorDenyReason.DATABASE_COLLECTION_INVALID)
                                throw ObjectStorageProvenancePreparationException()
                            }
                            databaseCollection = collection
                            return collection.snapshot
                        }
                    },
                providerPort =
                    object : ProviderObjectStorageSnapshotPort {
                        override suspend fun readRecoveryPointSnapshot(
                            request: ProviderObjectStorageSnapshotRequest,
                        ): ProviderStoredObjectSnapshot {
                            val result = providerPort.readRecoveryPointSnapshot(request)
                            // Captured before returning so the checkpoint digest is available for
                            // the binding digest and the receipt.
                            providerSnapshot = result
                            return result
                        }
                    },
            )
        val reconciliation = coordinator.reconcile(selection)
        if (reconciliation == ObjectStorageSnapshotCoordinatorDecision.Disabled) {
            return ObjectStorageProvenanceCollectorDecision.Disabled
        }
        if (reconciliation is ObjectStorageSnapshotCoordinatorDecision.Denied) {
            // A denial recorded by the database port takes precedence over the reason derived from
            // the coordinator.
            return preparationDenial ?: denied(
                reconciliation.reason.toCollectorReason(),
                snapshotReason = reconciliation.policyReason,
            )
        }
        // Ready is the only other outcome handled; anything else throws instead of returning a
        // decision.
        val ready =
            reconciliation as? ObjectStorageSnapshotCoordinatorDecision.Ready
                ?: throw NoWhenBranchMatchedException()
        // Ready by itself is not accepted; every discrepancy counter must be zero and the report
        // must not be truncated.
        if (!ready.report.isExactMatch()) {
            return denied(ObjectStorageProvenanceCollectorDenyReason.SNAPSHOT_MISMATCH)
        }
        // Guards against a Ready result reached without both port reads having completed.
        val collection =
            databaseCollection
                ?: return denied(ObjectStorageProvenanceCollectorDenyReason.DATABASE_COLLECTION_INVALID)
        val snapshot =
            providerSnapshot
                ?: return denied(ObjectStorageProvenanceCollectorDenyReason.PROVIDER_UNAVAILABLE)
        // An empty collection is denied even though exactlyMatch accepts zero rows against zero
        // expectations.
        if (collection.rows.isEmpty()) {
            return denied(ObjectStorageProvenanceCollectorDenyReason.DATABASE_COLLECTION_INVALID)
        }
        val recoveryPointBindingDigest =
            try {
                // Any failure while building the digest is reported as an invalid database
                // collection.
                exactRecoveryPointBindingDigest(selection, collection.snapshot, snapshot)
            } catch (_: Throwable) {
                return denied(ObjectStorageProvenanceCollectorDenyReason.DATABASE_COLLECTION_INVALID)
            }
        // Rebinding makes each row's sourceReferenceDigest depend on this recovery point, so the
        // same object under a different checkpoint yields a different reference digest.
        val inputRows =
            collection.rows.map { row ->
                row.bindToRecoveryPoint(recoveryPointBindingDigest)
            }
        // The seal timestamp is the database recovery point time, not the current clock.
        val sealDecision =
            sealPolicy.authorize(
                selection = selection,
                manifestRevision = manifestRevision,
                sourceWatermark = collection.snapshot.sourceWatermark,
                sealedAtEpochSeconds = collection.snapshot.recoveryPointEpochSeconds,
                rows = inputRows,
            )
        if (sealDecision == ObjectStorageProvenanceSealDecision.Disabled) {
            return ObjectStorageProvenanceCollectorDecision.Disabled
        }
        if (sealDecision is ObjectStorageProvenanceSealDecision.Denied) {
            return denied(
                ObjectStorageProvenanceCollectorDenyReason.SEAL_DENIED,
                sealReason = sealDecision.reason,
            )
        }
        val request =
            (sealDecision as? ObjectStorageProvenanceSealDecision.Authorized)?.request ?: throw NoWhenBranchMatchedException()
        // Exceptions from sealExact map to SEAL_UNAVAILABLE and cancellation is rethrown.
        // withTimeoutOrNull returns null on expiry, which maps to SEAL_TIMEOUT. The
        // ProvenanceSealResult wrapper keeps a timeout distinct from a null outcome returned by
        // the port.
        val sealed =
            try {
                withTimeoutOrNull(sealTimeoutMillis) {
                    ProvenanceSealResult(sealPort.sealExact(request))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                return denied(ObjectStorageProvenanceCollectorDenyReason.SEAL_UNAVAILABLE)
            } ?: return denied(ObjectStorageProvenanceCollectorDenyReason.SEAL_TIMEOUT)

        // A null outcome from the port is also reported as a timeout.
        val outcome =
            sealed.value
                ?: return denied(ObjectStorageProvenanceCollectorDenyReason.SEAL_TIMEOUT)
        // SEALED and REPLAY both produce Stored. The receipt combines the revision and manifest
        // digest from the authorized request, the recovery point and canonical digests from the
        // database snapshot, and the provider checkpoint.
        return when (outcome) {
            ObjectStorageProvenanceSealOutcome.SEALED,
            ObjectStorageProvenanceSealOutcome.REPLAY,
            ->
                ObjectStorageProvenanceCollectorDecision.Stored(
                    outcome = outcome,
                    receipt =
                        ObjectStorageProvenanceCollectionReceipt(
                            manifestRevision = request.manifestRevision,
                            recoveryPointEpochSeconds = collection.snapshot.recoveryPointEpochSeconds,
                            recoveryPointDigest = collection.snapshot.recoveryPointDigest,
                            providerCheckpointDigest = snapshot.immutableCheckpointDigest,
                            databaseCanonicalDigest = collection.snapshot.canonicalDigest,
                            recoveryPointBindingDigest = recoveryPointBindingDigest,
                            manifestDigest = request.manifestDigest,
                        ),
                )

            // Conflict and stale revision come back as ordinary denials, not exceptions.
            ObjectStorageProvenanceSealOutcome.CONFLICT ->
                denied(ObjectStorageProvenanceCollectorDenyReason.SEAL_CONFLICT)

            ObjectStorageProvenanceSealOutcome.STALE_REVISION ->
                denied(ObjectStorageProvenanceCollectorDenyReason.SEAL_STALE)
        }
    }

    /**
     * Builds a Denied with optional detail reasons; unspecified ones stay null.
     */
    private fun denied(
        reason: ObjectStorageProvenanceCollectorDenyReason,
        snapshotReason: ObjectStorageSnapshotDenyReason? = null,
        sealReason: ObjectStorageProvenanceSealDenyReason? = null,
    ): ObjectStorageProvenanceCollectorDecision.Denied =
        ObjectStorageProvenanceCollectorDecision.Denied(
            reason = reason,
            snapshotReason = snapshotReason,
            sealReason = sealReason,
        )

}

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
 * Copies the row with a new sourceReferenceDigest, the SHA-256 of a version tag, the binding
 * digest, the kind name and the key fingerprint joined by the ASCII unit separator. The incoming
 * reference digest is discarded and all other fields are kept.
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
 * Sizes must be equal, and expectations must be unique by kind and key fingerprint. For example,
 * two expectations sharing one kind and fingerprint collapse into a single map entry, so the map
 * size is 1 against 2 and the match fails.
 */
private fun List<ObjectStorageProvenanceSealRow>.exactlyMatch(
    expectations: List<DatabaseStoredObjectExpectation>,
): Boolean {
    if (size != expectations.size) return false
    val expectationsByFact = expectations.associateBy { it.kind to it.keyFingerprintSha256 }
    if (expectationsByFact.size != expectations.size) return false
    return all { row ->
        val expectation = expectationsByFact[row.kind to row.keyFingerprintSha256] ?: return false
        row.state == expectation.state &&
            row.bytes == expectation.bytes &&
            row.contentSha256Base64Url == expectation.contentSha256Base64Url
    }
}

/**
 * Totals must agree, every discrepancy count must be zero, and a truncated report is rejected even
 * when its counts look clean.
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
 * Mostly a one-to-one mapping. DATABASE_SNAPSHOT_INVALID becomes DATABASE_COLLECTION_INVALID and
 * RECONCILIATION_DENIED becomes SNAPSHOT_RECONCILIATION_DENIED. Because the when has no else, any
 * new coordinator reason needs a branch here.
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
