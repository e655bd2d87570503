package app.superchat.messaging.server

import java.util.concurrent.CancellationException

import kotlin.NoWhenBranchMatchedException

import kotlinx.coroutines.withTimeoutOrNull

class ObjectStorageProvenanceCollector(
    config: ObjectStorageProvenanceCollectorConfig = ObjectStorageProvenanceCollectorConfig(),
    private val databasePort: ObjectStorageProvenanceDatabaseCollectionPort,
    private val providerPort: ProviderObjectStorageSnapshotPort,
    private val sealPort: ObjectStorageProvenanceSealPort,
) {
    private val enabled = config.enabled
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
        // Zero or negative revisions are rejected before any database or provider read happens.
        if (manifestRevision <= 0L) {
            return denied(
                ObjectStorageProvenanceCollectorDenyReason.SEAL_DENIED,
                sealReason = ObjectStorageProvenanceSealDenyReason.MANIFEST_REVISION_INVALID,
            )
        }

        // Filled in by the coordinator ports so the reads can be reused after reconciliation.
        var preparationDenial: ObjectStorageProvenanceCollectorDecision.Denied? = null
        var databaseCollection: ObjectStorageProvenanceDatabaseCollection? = null
        var providerSnapshot: ProviderStoredObjectSnapshot? = null
        val coordinator =
            ObjectStorageSnapshotReconciliationCoordinator(
                reconciliationConfig = reconciliationConfig,
                coordinatorConfig = coordinatorConfig,
                database =
                    object : DatabaseObjectStorageSnapshotPort {
                        override suspend fun readExactSnapshot(
                            request: DatabaseObjectStorageSnapshotRequest,
                        ): DatabaseStoredObjectSnapshot {
                            val collection = databasePort.readExactCollection(request)
                            // The rows must match the snapshot's expectations exactly before the
                            // snapshot is handed to the coordinator.
                            if (!collection.rows.exactlyMatch(collection.snapshot.expectations)) {
                                preparationDenial =
                                    denied(ObjectStorageProvenanceCollectorDenyReason.DATABASE_COLLECTION_INVALID)
                                // Throwing aborts reconciliation before the snapshot reaches the
                                // coordinator. The denial recorded just above is what the caller
                                // sees, not the coordinator's own reason.
                                throw ObjectStorageProvenancePreparationException()
                            }
                            databaseCollection = collection
                            return collection.snapshot
                        }
                    },
                provider =
                    object : ProviderObjectStorageSnapshotPort {
                        override suspend fun readRecoveryPointSnapshot(
                            request: ProviderObjectStorageSnapshotRequest,
                        ): ProviderStoredObjectSnapshot {
                            val result = providerPort.readRecoveryPointSnapshot(request)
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
            // A denial from the database port takes precedence over the coordinator's reason, so
            // an invalid collection is reported as DATABASE_COLLECTION_INVALID.
            return preparationDenial ?: denied(
                reconciliation.reason.toCollectorReason(),
                snapshotReason = reconciliation.policyReason,
            )
        }
        // An unexpected decision variant fails loudly instead of continuing to seal.
        val ready =
            reconciliation as? ObjectStorageSnapshotCoordinatorDecision.Ready
                ?: throw NoWhenBranchMatchedException()
        // A Ready decision alone is not enough; only an exact match between the database and
        // provider snapshots may be sealed.
        if (!ready.report.isExactMatch) {
            return denied(ObjectStorageProvenanceCollectorDenyReason.SNAPSHOT_MISMATCH)
        }
        // These guards deny a Ready decision if the matching port never recorded a read.
        val collection =
            databaseCollection
                ?: return denied(ObjectStorageProvenanceCollectorDenyReason.DATABASE_COLLECTION_INVALID)
        val snapshot =
            providerSnapshot
                ?: return denied(ObjectStorageProvenanceCollectorDenyReason.PROVIDER_UNAVAILABLE)
        // An empty row set is denied even when the snapshots agree, so nothing empty is ever
        // sealed.
        if (collection.rows.isEmpty()) {
            return denied(ObjectStorageProvenanceCollectorDenyReason.DATABASE_COLLECTION_INVALID)
        }
        val recoveryPointBindingDigest =
            try {
                exactRecoveryPointBindingDigest(selection, collection.snapshot, snapshot)
            } catch (_: Throwable) {
                return denied(ObjectStorageProvenanceCollectorDenyReason.DATABASE_COLLECTION_INVALID)
            }
        // Every row carries the same binding digest, which ties the sealed rows to this one
        // recovery point.
        val inputRows =
            collection.rows.map { row ->
                row.bindToRecoveryPoint(recoveryPointBindingDigest)
            }
        val sealDecision =
            sealPolicy.authorize(
                selection = selection,
                manifestRevision = manifestRevision,
                sourceWatermark = collection.snapshot.sourceWatermark,
                recoveryPointEpochSeconds = collection.snapshot.recoveryPointEpochSeconds,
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
        val sealed =
            try {
                withTimeoutOrNull(sealTimeoutMillis) {
                    // The wrapper keeps a null result from sealExact apart from
                    // withTimeoutOrNull's null on timeout. Both still end as SEAL_TIMEOUT.
                    ProvenanceSealResult(sealPort.sealExact(request))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                return denied(ObjectStorageProvenanceCollectorDenyReason.SEAL_UNAVAILABLE)
            } ?: return denied(ObjectStorageProvenanceCollectorDenyReason.SEAL_TIMEOUT)

        val outcome =
            sealed.value
                ?: return denied(ObjectStorageProvenanceCollectorDenyReason.SEAL_TIMEOUT)
        return when (outcome) {
            // REPLAY is accepted like SEALED and yields the same receipt, so sealing an identical
            // request again still reports Stored.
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
                            exactStoredSetDigest = collection.snapshot.canonicalDigest,
                            recoveryPointBindingDigest = recoveryPointBindingDigest,
                            manifestDigest = request.manifestDigest,
                        ),
                )

            ObjectStorageProvenanceSealOutcome.CONFLICT ->
                denied(ObjectStorageProvenanceCollectorDenyReason.SEAL_CONFLICT)

            ObjectStorageProvenanceSealOutcome.STALE_REVISION ->
                denied(ObjectStorageProvenanceCollectorDenyReason.SEAL_STALE)
        }
    }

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
