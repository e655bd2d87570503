/*
 * Reads a provider's object inventory for one recovery point and turns it into a stored-object
 * snapshot, but only after the request passes the enable flags, the preauthorized authority
 * binding and field checks. readRecoveryPointSnapshot builds a provider request scoped by tenant
 * key prefixes and the configured limits, opens a session from the page source, and passes it to
 * collectSnapshot. collectSnapshot pulls pages in order and checks each one against the request,
 * the shared checkpoint and the continuation chain. Every rejection goes through fail with a deny
 * reason, and the session is closed after a finished snapshot or aborted otherwise.
 */
package app.superchat.messaging.server

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class S3CompatibleProviderObjectStorageSnapshotAdapter(
    reconciliationConfig: ObjectStorageSnapshotReconciliationConfig = ObjectStorageSnapshotReconciliationConfig(),
    config: S3CompatibleObjectInventoryAdapterConfig = S3CompatibleObjectInventoryAdapterConfig(),
    private val pageSource: S3CompatibleObjectInventoryPageSource,
) : ProviderObjectStorageSnapshotPort {
    /**
     * The limits are read once from config at construction, so every call on this instance uses
     * the same values.
     */
    private val enabled = config.enabled
    private val maximumPages = config.maximumPages
    private val maximumObservations = config.maximumObservations
    private val maximumObservationsPerPage = config.maximumObservationsPerPage
    private val maximumTotalBytes = config.maximumTotalBytes
    private val authorityPolicy = ObjectStorageSnapshotReconciliationPolicy(
        reconciliationConfig,
    )

    override suspend fun readRecoveryPointSnapshot(
        request: ProviderObjectStorageSnapshotRequest,
    ): ProviderStoredObjectSnapshot {
        // Both the adapter config and the reconciliation policy must be enabled, or nothing is
        // read.
        if (!enabled || !authorityPolicy.isEnabled) {
            fail(S3CompatibleObjectInventoryDenyReason.DISABLED)
        }
        // A selection with no preauthorized binding is treated as outside authority.
        val binding = authorityPolicy.preauthorizedBinding(request.selection)
            ?: fail(S3CompatibleObjectInventoryDenyReason.OUTSIDE_AUTHORITY)
        val bindingDigest = binding.authorityBindingDigest()
        // The request must name the binding's bucket and carry the digest computed from that
        // binding, so a selection cannot be paired with another bucket or a stale digest.
        if (
            request.bucketName != binding.bucketName ||
            request.authorityBindingDigest != bindingDigest
        ) {
            fail(S3CompatibleObjectInventoryDenyReason.OUTSIDE_AUTHORITY)
        }
        // The epoch and schema revision must be positive, the watermark may be zero, the key
        // fingerprint revision must be exactly 1, and both digests must match ProviderDigest.
        if (
            request.recoveryPointEpochSeconds <= 0 ||
            !request.recoveryPointDigest.matches(ProviderDigest) ||
            request.databaseSourceWatermark < 0 ||
            request.databaseSchemaRevision <= 0 ||
            request.databaseKeyFingerprintRevision != 1L ||
            !request.databaseCanonicalDigest.matches(ProviderDigest)
        ) {
            fail(S3CompatibleObjectInventoryDenyReason.REQUEST_INVALID)
        }
        // Each prefix ends with the tenant id and a slash, so the prefix for tenant t1 does not
        // also cover keys starting with attachments/t10/.
        val providerRequest = S3CompatibleObjectInventoryRequest(
            tenantId = request.selection.scope.tenantId,
            spaceId = request.selection.scope.spaceId,
            deploymentId = request.selection.scope.deploymentId,
            poolId = request.selection.poolId.value,
            bucketName = request.bucketName,
            authorityBindingDigest = bindingDigest,
            recoveryPointEpochSeconds = request.recoveryPointEpochSeconds,
            recoveryPointDigest = request.recoveryPointDigest,
            databaseSourceWatermark = request.databaseSourceWatermark,
            databaseSchemaRevision = request.databaseSchemaRevision,
            databaseKeyFingerprintRevision = request.databaseKeyFingerprintRevision,
            databaseCanonicalDigest = request.databaseCanonicalDigest,
            attachmentKeyPrefix = "attachments/${request.selection.scope.tenantId}/",
            previewKeyPrefix = "attachment-thumbnails/${request.selection.scope.tenantId}/",
            exportKeyPrefix = "privacy-exports/${request.selection.scope.tenantId}/",
            maximumPages = maximumPages,
            maximumObservations = maximumObservations,
            maximumObservationsPerPage = maximumObservationsPerPage,
            maximumTotalBytes = maximumTotalBytes,
        )
        // Cancellation is rethrown so it is not reported as an outage; any other error while
        // opening becomes PROVIDER_UNAVAILABLE.
        val session = try {
            pageSource.open(providerRequest)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            fail(S3CompatibleObjectInventoryDenyReason.PROVIDER_UNAVAILABLE)
        }
        // This is set only once collectSnapshot has returned, and the finally block uses it to
        // choose close or abort.
        var committed = false
        try {
            val snapshot = collectSnapshot(
                request = request,
                expectedBindingDigest = bindingDigest,
                providerRequest = providerRequest,
                session = session,
            )
            committed = true
            return snapshot
        } catch (exception: S3CompatibleObjectInventoryException) {
            throw exception
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            fail(S3CompatibleObjectInventoryDenyReason.PROVIDER_UNAVAILABLE)
        } finally {
            // A completed snapshot closes the session; any failure aborts it.
            // Cleanup errors only matter once the snapshot was completed.
            val cleanupFailure = runCatching {
                if (committed) session.close() else session.abort()
            }.exceptionOrNull()
            // A throw here replaces the pending return, so a snapshot whose session fails to close
            // is never handed out; a cancellation rethrows through ensureActive when the coroutine
            // itself was cancelled.
            if (committed && cleanupFailure != null) {
                if (cleanupFailure is CancellationException) {
                    currentCoroutineContext().ensureActive()
                }
                fail(S3CompatibleObjectInventoryDenyReason.PROVIDER_UNAVAILABLE)
            }
        }
    }

    private suspend fun collectSnapshot(
        request: ProviderObjectStorageSnapshotRequest,
        expectedBindingDigest: String,
        providerRequest: S3CompatibleObjectInventoryRequest,
        session: S3CompatibleObjectInventorySession,
    ): ProviderStoredObjectSnapshot {
        // This state spans all pages of one session and is never reused between calls.
        val observations = ArrayList<ProviderStoredObjectObservation>()
        val observedFingerprints = linkedSetOf<String>()
        val continuationDigests = linkedSetOf<String>()
        var totalBytes = 0L
        var pagesRead = 0
        var checkpointDigest: String? = null
        var expectedContinuationDigest: String? = null
        var page: S3CompatibleObjectInventoryPage
        while (true) {
            // The check runs before each read, so with a maximum of 3 pages, pages 0 to 2 are read
            // and a fourth read is refused unless page 2 was complete.
            if (pagesRead == maximumPages) {
                fail(S3CompatibleObjectInventoryDenyReason.PAGE_LIMIT_EXCEEDED)
            }
            // A session that runs out of pages before one is marked complete leaves the inventory
            // incomplete.
            page = session.readNextPage()
                ?: fail(S3CompatibleObjectInventoryDenyReason.INCOMPLETE)
            // The ordinal must equal the count of pages already read, so pages must arrive as 0,
            // 1, 2 with no gap or repeat.
            if (
                page.bucketName != request.bucketName ||
                page.authorityBindingDigest != expectedBindingDigest ||
                page.recoveryPointEpochSeconds != request.recoveryPointEpochSeconds ||
                page.recoveryPointDigest != request.recoveryPointDigest ||
                page.ordinal != pagesRead
            ) {
                fail(S3CompatibleObjectInventoryDenyReason.PAGE_MISMATCH)
            }
            if (page.consistency != S3CompatibleObjectInventoryConsistency.IMMUTABLE_POINT_IN_TIME) {
                fail(S3CompatibleObjectInventoryDenyReason.UNSTABLE)
            }
            // The first page sets the checkpoint and every later page must repeat it, so all pages
            // describe one immutable point.
            if (
                !page.immutableCheckpointDigest.matches(ProviderDigest) ||
                (checkpointDigest != null && checkpointDigest != page.immutableCheckpointDigest)
            ) {
                fail(S3CompatibleObjectInventoryDenyReason.UNSTABLE)
            }
            checkpointDigest = page.immutableCheckpointDigest
            // The expected value starts as null, so the first page must have no incoming
            // continuation, and each later page must carry the previous page's next digest.
            if (
                page.incomingContinuationDigest != expectedContinuationDigest ||
                page.incomingContinuationDigest?.matches(ProviderDigest) == false
            ) {
                fail(S3CompatibleObjectInventoryDenyReason.CONTINUATION_INVALID)
            }
            // The per-page cap is checked before any observation of the page is processed.
            if (page.observations.size > maximumObservationsPerPage) {
                fail(S3CompatibleObjectInventoryDenyReason.OBSERVATION_LIMIT_EXCEEDED)
            }
            page.observations.forEach { providerObservation ->
                val observation = providerObservation.validatedObservation(providerRequest)
                    ?: fail(S3CompatibleObjectInventoryDenyReason.OBSERVATION_INVALID)
                // A key fingerprint seen on any earlier page or earlier in this page rejects the
                // whole inventory.
                if (!observedFingerprints.add(observation.keyFingerprintSha256)) {
                    fail(S3CompatibleObjectInventoryDenyReason.DUPLICATE_OBJECT)
                }
                // The check runs before appending, so at most maximumObservations observations are
                // kept.
                if (observations.size == maximumObservations) {
                    fail(S3CompatibleObjectInventoryDenyReason.OBSERVATION_LIMIT_EXCEEDED)
                }
                if (!observation.deleteMarker) {
                    // Comparing against the remaining budget avoids Long overflow: with a maximum
                    // of 100 and a total of 90, an object of 11 bytes fails because 11 > 10.
                    // Delete markers count toward observations but not bytes.
                    if (observation.bytes > maximumTotalBytes - totalBytes) {
                        fail(S3CompatibleObjectInventoryDenyReason.BYTE_LIMIT_EXCEEDED)
                    }
                    totalBytes += observation.bytes
                }
                observations += observation
            }
            pagesRead += 1
            // A complete page ends the chain and must not offer a further continuation.
            if (page.complete) {
                if (page.nextContinuationDigest != null) {
                    fail(S3CompatibleObjectInventoryDenyReason.CONTINUATION_INVALID)
                }
                break
            }
            expectedContinuationDigest = page.nextContinuationDigest
            // An incomplete page must offer a valid, never-before-seen continuation digest, which
            // stops a provider from looping over the same pages.
            if (
                expectedContinuationDigest == null ||
                !expectedContinuationDigest.matches(ProviderDigest) ||
                !continuationDigests.add(expectedContinuationDigest)
            ) {
                fail(S3CompatibleObjectInventoryDenyReason.CONTINUATION_INVALID)
            }
        }
        // Sorting by kind name and then fingerprint makes the digest and the list independent of
        // the provider's page order.
        val completeObservations = observations.sortedWith(
            compareBy(
                { it.kind.name },
                { it.keyFingerprintSha256 },
            ),
        )
        // The loop exits only through break after at least one accepted page, so the checkpoint is
        // set here.
        val completeCheckpointDigest = requireNotNull(checkpointDigest)
        return ProviderStoredObjectSnapshot(
            authorityBindingDigest = expectedBindingDigest,
            inventoryDigest = canonicalInventoryDigest(
                request = request,
                immutableCheckpointDigest = completeCheckpointDigest,
                observations = completeObservations,
            ),
            recoveryPointEpochSeconds = request.recoveryPointEpochSeconds,
            recoveryPointDigest = request.recoveryPointDigest,
            recoveryPointConsistencyCode = 1,
            immutable = true,
            observations = completeObservations,
        )
    }

}
