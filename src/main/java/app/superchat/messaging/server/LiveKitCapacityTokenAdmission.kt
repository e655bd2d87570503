/*
 * Decides whether a LiveKit publisher token may be issued for a tenant's space: it checks capacity
 * admission, then records a lease in a shared state store. reserve validates the input and runs
 * reserveStrict under a timeout, turning timeouts and store errors into deny reasons.
 * reserveStrict sweeps expired leases, reads the pool state, builds the pool selection and
 * admission inputs, and asks the coordinator to reserve. reconcile later hands a permit's lease
 * back to the coordinator on a best-effort basis. All three collaborators are built from one
 * config, so they share the same enabled flag and tenant list.
 */
package app.superchat.messaging.server

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class LiveKitCapacityTokenAdmission(
    private val config: LiveKitCapacityTokenAdmissionConfig = LiveKitCapacityTokenAdmissionConfig(),
    store: LiveKitCapacitySharedStateStore,
) {
    private val poolPolicy = ProfileCapacityPoolSelectionPolicy(
        ProfileCapacityPoolSelectionConfig(
            enabled = config.enabled,
            tenantIds = config.tenantIds,
            personalPoolId = config.personalPoolId,
            corporatePoolId = config.corporatePoolId,
            topologyRevision = config.topologyRevision,
        )
    )
    private val admissionPolicy = LiveKitCapacityAdmissionPolicy(
        enabledControl = config.enabled,
        tenantIds = config.tenantIds,
    )
    private val coordinator = SharedStateLiveKitCapacityReservationCoordinator(
        store = store,
        config = LiveKitCapacityReservationCoordinatorConfig(
            enabled = config.enabled,
            leaseTtlMillis = config.leaseTtlMillis,
        ),
    )
    private val storeForSnapshot = store

    suspend fun reserve(
        tenantId: String,
        spaceId: String,
        opaqueReservationKey: String,
    ): LiveKitCapacityTokenDecision {
        // This check runs before the key is parsed, so an unlisted tenant gets Disabled even when
        // the key is malformed.
        if (!config.enabled || tenantId !in config.tenantIds) {
            return LiveKitCapacityTokenDecision.Disabled
        }
        val key = LiveKitCapacityReservationKey.parse(opaqueReservationKey)
            ?: return denied(LiveKitCapacityTokenDenyReason.REQUEST_INVALID)
        if (!CapacityTokenTenantId.matches(tenantId) || !CapacityTokenSpaceId.matches(spaceId)) {
            return denied(LiveKitCapacityTokenDenyReason.REQUEST_INVALID)
        }
        // The timeout covers the whole strict path: the sweep, the store read and the coordinator
        // reserve.
        return try {
            withTimeout(config.operationTimeoutMillis) {
                reserveStrict(tenantId, spaceId, key)
            }
        } catch (_: TimeoutCancellationException) {
            denied(LiveKitCapacityTokenDenyReason.OPERATION_TIMEOUT)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            denied(LiveKitCapacityTokenDenyReason.STORE_UNAVAILABLE)
        }
    }

    /**
     * Only a cancellation that is not a timeout escapes this method. Timeouts and other exceptions
     * are swallowed, so the caller gets no signal that the lease was not reconciled.
     */
    suspend fun reconcile(permit: LiveKitCapacityTokenPermit) {
        try {
            withTimeout(config.operationTimeoutMillis) {
                coordinator.reconcile(permit.lease)
            }
        } catch (error: CancellationException) {
            if (error !is TimeoutCancellationException) {
                throw error
            }
        } catch (_: Exception) {
            // Reconcile is best-effort; store failures are ignored.
        }
    }

    private suspend fun reserveStrict(
        tenantId: String,
        spaceId: String,
        key: LiveKitCapacityReservationKey,
    ): LiveKitCapacityTokenDecision {
        // The sweep runs before the read, so the state read next reflects any expiry the
        // coordinator applies.
        coordinator.sweepExpired()
        // A null corporatePoolId or deploymentId throws IllegalArgumentException here. The
        // caller's catch turns that into STORE_UNAVAILABLE rather than a crash.
        val poolId = requireNotNull(config.corporatePoolId)
        val state = coordinatorStoreState(poolId)
        // A record that already has a releaseOutcome is treated as absent. A released key
        // therefore counts as having no reservation.
        val record = state?.reservations?.get(key.value)?.takeIf { it.releaseOutcome == null }
        val poolScope = ProfileContainerScope(
            tenantId = tenantId,
            resolverFingerprint = CAPACITY_RESOLVER_FINGERPRINT,
            spaceId = spaceId,
            product = SpaceProduct.Corp,
            topology = SpaceEdition.Dedicated,
            deploymentId = requireNotNull(config.deploymentId),
            policyRevision = config.policyRevision,
            spaceRevision = CAPACITY_SPACE_REVISION,
            managedUserIds = emptySet(),
        )
        // Any result other than Ready is reported as AUTHORITY_DENIED, whatever the selection
        // policy's own reason was.
        val poolDecision = poolPolicy.select(ProfileContainerDecision.Ready(ProfileContainerLease(poolScope)), CapacityPoolResource.LIVEKIT)
        val poolReady = poolDecision as? ProfileCapacityPoolSelectionDecision.Ready
            ?: return denied(LiveKitCapacityTokenDenyReason.AUTHORITY_DENIED)
        val subject = LiveKitAdmissionSubjectAuthority(
            tenantId = tenantId,
            product = SpaceProduct.Corp,
            deploymentId = requireNotNull(config.deploymentId),
            confidentiality = LiveKitMediaConfidentiality.STANDARD,
        )
        val poolAuthority = LiveKitCapacityPoolAuthority(
            tenantId = tenantId,
            product = SpaceProduct.Corp,
            deploymentId = requireNotNull(config.deploymentId),
            poolId = poolId,
            capacityClass = LiveKitCapacityClass.GUARANTEED_25,
            environment = LiveKitCapacityEnvironment.PRODUCTION,
            policyRevision = config.policyRevision,
            confidentialCapable = false,
        )
        // When the pool has no stored state, both counts are 0 and neither reservation flag is
        // set.
        val snapshot = LiveKitCapacitySnapshot(
            tenantId = tenantId,
            deploymentId = requireNotNull(config.deploymentId),
            poolId = poolId,
            policyRevision = config.policyRevision,
            participantCount = state?.participantCount ?: 0,
            publisherCount = state?.publisherCount ?: 0,
            hasReservation = record != null,
            hasPublisherReservation = record?.intent?.canPublish == true,
        )
        // The role is always PUBLISHER, and any non-Ready result is reported as
        // CAPACITY_EXHAUSTED.
        val admitted = admissionPolicy.evaluate(
            subject = subject,
            poolAuthority = poolAuthority,
            snapshot = snapshot,
            role = LiveKitAdmissionRole.PUBLISHER,
        )
        val admissionReady = admitted as? LiveKitCapacityAdmissionDecision.Ready
            ?: return denied(LiveKitCapacityTokenDenyReason.CAPACITY_EXHAUSTED)
        // The coordinator can still answer Disabled. Its own deny reasons are mapped through
        // toTokenReason.
        return when (val reservation = coordinator.reserve(poolReady, admissionReady, key)) {
            LiveKitCapacityReserveDecision.Disabled -> LiveKitCapacityTokenDecision.Disabled
            is LiveKitCapacityReserveDecision.Ready -> LiveKitCapacityTokenDecision.Ready(
                LiveKitCapacityTokenPermit(reservation.lease)
            )
            is LiveKitCapacityReserveDecision.Denied -> denied(reservation.reason.toTokenReason())
        }
    }

    /**
     * This reads the store directly, not through the coordinator, so the snapshot is taken
     * separately from the reserve call.
     */
    private suspend fun coordinatorStoreState(poolId: String): LiveKitCapacitySharedPoolState? =
        storeForSnapshot.read(poolId).state

    private fun denied(reason: LiveKitCapacityTokenDenyReason): LiveKitCapacityTokenDecision.Denied =
        LiveKitCapacityTokenDecision.Denied(reason)

    private companion object {
        // These are fixed values placed in every scope built here, so each request gives the pool
        // selection the same fingerprint and space revision.
        private const val CAPACITY_RESOLVER_FINGERPRINT: String =
            "prn_capacity_authority_000000000000"
        private const val CAPACITY_SPACE_REVISION: Long = 1L
    }
}
