/*
 * Reconciles a capacity pool selection's object storage state by reading a database snapshot and
 * then a provider recovery point snapshot, each under its own timeout. The policy first confirms
 * reconciliation is enabled and yields a preauthorized binding whose digest tags both reads. The
 * database snapshot must pass policy validation before the provider is queried, and the provider
 * request is built from that snapshot's fields. Each failing stage maps to its own coordinator
 * deny reason, with the policy's reason attached where one exists.
 */
package app.superchat.messaging.server

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

private const val DefaultDatabaseSnapshotTimeoutMillis: Long = 5_000

private const val DefaultProviderSnapshotTimeoutMillis: Long = 30_000

private const val MaximumSnapshotTimeoutMillis: Long = 60_000

internal data class ObjectStorageSnapshotReconciliationCoordinatorConfig(
    val databaseTimeoutMillis: Long = DefaultDatabaseSnapshotTimeoutMillis,
    val providerTimeoutMillis: Long = DefaultProviderSnapshotTimeoutMillis,
) {
    /**
     * Out-of-range values fail construction with IllegalArgumentException, so 0 or 60,001 never
     * reach withTimeoutOrNull; 60,000 is accepted because the range is inclusive.
     */
    init {
        require(databaseTimeoutMillis in 1..MaximumSnapshotTimeoutMillis) {
            "object_storage_database_snapshot_timeout_invalid"
        }
        require(providerTimeoutMillis in 1..MaximumSnapshotTimeoutMillis) {
            "object_storage_provider_snapshot_timeout_invalid"
        }
    }
}

internal class ObjectStorageSnapshotReconciliationCoordinator(
    reconciliationConfig: ObjectStorageSnapshotReconciliationConfig = ObjectStorageSnapshotReconciliationConfig(),
    coordinatorConfig: ObjectStorageSnapshotReconciliationCoordinatorConfig =
        ObjectStorageSnapshotReconciliationCoordinatorConfig(),
    private val databasePort: DatabaseObjectStorageSnapshotPort,
    private val providerPort: ProviderObjectStorageSnapshotPort,
) {
    private val databaseTimeoutMillis = coordinatorConfig.databaseTimeoutMillis
    private val providerTimeoutMillis = coordinatorConfig.providerTimeoutMillis
    /**
     * The policy is built once per coordinator, and every reconcile call consults it for the
     * enabled flag, the binding, snapshot validation and the final decision.
     */
    private val policy = ObjectStorageSnapshotReconciliationPolicy(reconciliationConfig)

    suspend fun reconcile(
        selection: ProfileCapacityPoolSelection,
    ): ObjectStorageSnapshotCoordinatorDecision {
        if (!policy.isEnabled) {
            return ObjectStorageSnapshotCoordinatorDecision.Disabled
        }
        // A null binding ends the call before either port is touched.
        val binding = policy.preauthorizedBinding(selection)
            ?: return denied(ObjectStorageSnapshotCoordinatorDenyReason.OUTSIDE_AUTHORITY)
        val bindingDigest = binding.authorityBindingDigest()

        val databaseSnapshot = try {
            withTimeoutOrNull(databaseTimeoutMillis) {
                // The wrapper is a non-null value, so a null from withTimeoutOrNull can only mean
                // the time limit ran out, and it maps to DATABASE_TIMEOUT rather than
                // DATABASE_UNAVAILABLE.
                SnapshotPortResult(
                    databasePort.readExactSnapshot(
                        DatabaseObjectStorageSnapshotRequest(
                            selection = selection,
                            bucketName = binding.bucketName,
                            authorityBindingDigest = bindingDigest,
                        ),
                    ),
                )
            }
        } catch (error: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating; without it the generic
            // Exception catch below would report a cancelled call as DATABASE_UNAVAILABLE.
            throw error
        } catch (_: Exception) {
            return denied(ObjectStorageSnapshotCoordinatorDenyReason.DATABASE_UNAVAILABLE)
        } ?: return denied(ObjectStorageSnapshotCoordinatorDenyReason.DATABASE_TIMEOUT)
        val database = databaseSnapshot.value
        // Validation runs before the provider call, so the provider is only queried with a
        // snapshot the policy accepted for this binding digest.
        val databaseRejection = policy.validateDatabaseSnapshotForHandoff(
            expectedBindingDigest = bindingDigest,
            database = database,
        )
        if (databaseRejection != null) {
            return denied(
                ObjectStorageSnapshotCoordinatorDenyReason.DATABASE_SNAPSHOT_INVALID,
                databaseRejection,
            )
        }

        val providerSnapshot = try {
            withTimeoutOrNull(providerTimeoutMillis) {
                // The request carries the database snapshot's recovery point, watermark, revisions
                // and canonical digest, so the provider's snapshot refers to the same recovery
                // point the database reported.
                SnapshotPortResult(
                    providerPort.readRecoveryPointSnapshot(
                        ProviderObjectStorageSnapshotRequest(
                            selection = selection,
                            bucketName = binding.bucketName,
                            authorityBindingDigest = bindingDigest,
                            recoveryPointEpochSeconds = database.recoveryPointEpochSeconds,
                            recoveryPointDigest = database.recoveryPointDigest,
                            databaseSourceWatermark = database.sourceWatermark,
                            databaseSchemaRevision = database.schemaRevision,
                            databaseKeyFingerprintRevision = database.keyFingerprintRevision,
                            databaseCanonicalDigest = database.canonicalDigest,
                        ),
                    ),
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return denied(ObjectStorageSnapshotCoordinatorDenyReason.PROVIDER_UNAVAILABLE)
        } ?: return denied(ObjectStorageSnapshotCoordinatorDenyReason.PROVIDER_TIMEOUT)

        // Both snapshots go back to the policy, and its three outcomes map one to one onto
        // coordinator outcomes, with a policy denial wrapped as RECONCILIATION_DENIED.
        return when (val decision = policy.reconcile(selection, providerSnapshot.value, database)) {
            ObjectStorageSnapshotReconciliationDecision.Disabled ->
                ObjectStorageSnapshotCoordinatorDecision.Disabled
            is ObjectStorageSnapshotReconciliationDecision.Denied ->
                denied(
                    ObjectStorageSnapshotCoordinatorDenyReason.RECONCILIATION_DENIED,
                    decision.reason,
                )
            is ObjectStorageSnapshotReconciliationDecision.Ready ->
                ObjectStorageSnapshotCoordinatorDecision.Ready(decision.report)
        }
    }

    /**
     * Stage failures before the final decision pass no policy reason, so policyReason is null
     * except after database validation or reconciliation denials.
     */
    private fun denied(
        reason: ObjectStorageSnapshotCoordinatorDenyReason,
        policyReason: ObjectStorageSnapshotDenyReason? = null,
    ): ObjectStorageSnapshotCoordinatorDecision.Denied =
        ObjectStorageSnapshotCoordinatorDecision.Denied(
            reason = reason,
            policyReason = policyReason,
        )
}
