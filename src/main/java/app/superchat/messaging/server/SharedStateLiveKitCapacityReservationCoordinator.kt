/*
 * Coordinates LiveKit capacity reservations kept in a shared store, applying each change to a
 * pool's state by compare-and-set against the version token read just before it. reserve records a
 * reservation only while the pool's stored occupancy still equals the counts its admission was
 * computed from; renew pushes out a live lease's expiry; release and reconcile share one close
 * path; sweepExpired closes expired reservations across pools up to a batch limit. Every attempt
 * re-reads the state, so a lost race costs one attempt instead of overwriting another writer, and
 * exhausting compareAndSetAttempts yields a state-conflict result. Closed reservations stay
 * readable under their key with a release outcome, which later calls use to tell closed leases
 * from live ones.
 */
package app.superchat.messaging.server

class SharedStateLiveKitCapacityReservationCoordinator(
    private val store: LiveKitCapacitySharedStateStore,
    private val config: LiveKitCapacityReservationCoordinatorConfig = LiveKitCapacityReservationCoordinatorConfig(),
    private val compareAndSetAttempts: Int = 8,
) : LiveKitCapacityReservationCoordinator {
    init {
        // The lower bound guarantees each retry loop runs at least once, so no operation reports a
        // conflict without ever reading the store.
        require(compareAndSetAttempts in 1..64) { "livekit_capacity_shared_attempts_invalid" }
    }

    /**
     * Returns Ready with true when the key already holds a live reservation with the same intent,
     * so a retried reserve is idempotent, and Ready with false when a new reservation was written.
     */
    override suspend fun reserve(
        pool: ProfileCapacityPoolSelectionDecision.Ready,
        admission: LiveKitCapacityAdmissionDecision.Ready,
        key: LiveKitCapacityReservationKey,
    ): LiveKitCapacityReserveDecision {
        if (!config.enabled) return LiveKitCapacityReserveDecision.Disabled
        val selection = pool.selection
        val reservation = admission.reservation
        // A missing binding is denied without touching the store; the reason depends on whether
        // the selection was for a LiveKit resource at all.
        val binding = bindingFor(selection, reservation) ?: return LiveKitCapacityReserveDecision.Denied(
            if (selection.resource == CapacityPoolResource.LIVEKIT) {
                LiveKitCapacityReservationDenyReason.AUTHORITY_SCOPE_MISMATCH
            } else {
                LiveKitCapacityReservationDenyReason.NON_LIVEKIT_POOL_SELECTION
            },
        )
        val intent = ReservationIntent.from(binding, reservation)

        // Each attempt re-reads the shared state and retries when the compare-and-set loses a race.
        repeat(compareAndSetAttempts) {
            val now = store.authoritativeNowMillis()
            val snapshot = store.read(binding.poolId)
            val state = snapshot.state
            // A pool already bound differently is denied at once, since re-reading cannot change
            // the binding.
            if (state != null && state.binding != binding) {
                return LiveKitCapacityReserveDecision.Denied(
                    LiveKitCapacityReservationDenyReason.POOL_BINDING_MISMATCH,
                )
            }
            // Occupancy the admission was computed against.
            val admittedParticipantCount = reservation.participantCountAfter - reservation.participantDelta
            val admittedPublisherCount = reservation.publisherCountAfter - reservation.publisherDelta
            // A pool with no state yet is seeded with the admitted counts and revision 0, so the
            // first reservation always passes the staleness check below.
            val currentState = state ?: LiveKitCapacitySharedPoolState(
                binding = binding,
                participantCount = admittedParticipantCount,
                publisherCount = admittedPublisherCount,
                occupancyRevision = 0,
                reservations = emptyMap(),
            )
            val existing = currentState.reservations[key.value]
            if (existing != null) {
                // Reusing a key with a different intent is refused rather than returning someone
                // else's lease.
                if (existing.intent != intent) {
                    return LiveKitCapacityReserveDecision.Denied(
                        LiveKitCapacityReservationDenyReason.IDEMPOTENCY_CONFLICT,
                    )
                }
                // A closed reservation cannot be revived by reserving again under the same key.
                if (existing.releaseOutcome != null) {
                    return LiveKitCapacityReserveDecision.Denied(
                        LiveKitCapacityReservationDenyReason.LEASE_CLOSED,
                    )
                }
                // An expired reservation is closed before answering; only a successful close
                // reports LEASE_EXPIRED, while a lost race retries against fresh state.
                if (existing.expiresAtAuthorityMillis <= now) {
                    val closeState = close(currentState, key.value, existing)
                    if (store.compareAndSet(
                            binding.poolId,
                            snapshot.versionToken,
                            closeState,
                        ) is LiveKitCapacityStateCompareAndSetResult.Applied
                    ) {
                        return LiveKitCapacityReserveDecision.Denied(
                            LiveKitCapacityReservationDenyReason.LEASE_EXPIRED,
                        )
                    }
                    return@repeat
                }
                // The stored record, not a new one, becomes the lease, so the caller sees the
                // original expiry and revisions.
                return LiveKitCapacityReserveDecision.Ready(
                    existing.toLease(key, binding),
                    true,
                )
            }
            // Any occupancy change since admission is not retried here; the caller has to run
            // admission again against current counts.
            if (
                currentState.participantCount != admittedParticipantCount ||
                currentState.publisherCount != admittedPublisherCount
            ) {
                return LiveKitCapacityReserveDecision.Denied(
                    LiveKitCapacityReservationDenyReason.STALE_ADMISSION,
                )
            }

            val occupancyChanged = reservation.participantDelta != 0 || reservation.publisherDelta != 0
            // The revision moves only when occupancy moves: revision 3 stays 3 for zero deltas and
            // becomes 4 when participantDelta is 1.
            val occupancyRevision = currentState.occupancyRevision + if (occupancyChanged) 1 else 0
            val record = LiveKitCapacitySharedReservationRecord(
                intent,
                reservation.participantDelta,
                reservation.publisherDelta,
                reservation.participantCountAfter,
                reservation.publisherCountAfter,
                occupancyRevision,
                1L,
                expiresAtAfter(now),
            )
            // The pool's counts are replaced by the admission's after-counts, which the staleness
            // check above has just tied to the current counts.
            val nextState = currentState.copy(
                participantCount = reservation.participantCountAfter,
                publisherCount = reservation.publisherCountAfter,
                occupancyRevision = occupancyRevision,
                reservations = currentState.reservations + (key.value to record),
            )
            // A lost compare-and-set falls through to the next attempt, which re-reads everything.
            if (store.compareAndSet(
                    binding.poolId,
                    snapshot.versionToken,
                    nextState,
                ) is LiveKitCapacityStateCompareAndSetResult.Applied
            ) {
                return LiveKitCapacityReserveDecision.Ready(
                    record.toLease(key, binding),
                    false,
                )
            }
        }
        // Reached only when every attempt lost its compare-and-set race.
        return LiveKitCapacityReserveDecision.Denied(LiveKitCapacityReservationDenyReason.STATE_CONFLICT)
    }

    /**
     * Renewal extends expiry only; occupancy counts and occupancyRevision are left as they were.
     */
    override suspend fun renew(lease: LiveKitCapacityLease): LiveKitCapacityRenewDecision {
        if (!config.enabled) return LiveKitCapacityRenewDecision.Disabled
        repeat(compareAndSetAttempts) {
            val now = store.authoritativeNowMillis()
            val snapshot = store.read(lease.binding.poolId)
            // Without any pool state the lease cannot be known; a binding mismatch instead marks
            // it stale.
            val state = snapshot.state ?: return renewDenied(LiveKitCapacityRenewDenyReason.UNKNOWN_LEASE)
            if (state.binding != lease.binding) {
                return renewDenied(LiveKitCapacityRenewDenyReason.STALE_LEASE)
            }
            val record = state.reservations[lease.key.value] ?: return renewDenied(LiveKitCapacityRenewDenyReason.UNKNOWN_LEASE)
            if (record.releaseOutcome != null) return renewDenied(LiveKitCapacityRenewDenyReason.STALE_LEASE)
            // Expired leases are closed rather than renewed, with the same retry-on-lost-race
            // handling as in reserve.
            if (record.expiresAtAuthorityMillis <= now) {
                val closeState = close(state, lease.key.value, record)
                if (store.compareAndSet(lease.binding.poolId, snapshot.versionToken, closeState)
                        is LiveKitCapacityStateCompareAndSetResult.Applied
                ) {
                    return renewDenied(LiveKitCapacityRenewDenyReason.EXPIRED_LEASE)
                }
                return@repeat
            }
            // When matchesRenewedFrom accepts the caller's lease, the stored record is returned
            // with true instead of being renewed a second time.
            if (record.matchesRenewedFrom(lease)) {
                return LiveKitCapacityRenewDecision.Ready(record.toLease(lease.key, lease.binding), true)
            }
            if (!record.matchesCurrent(lease)) return renewDenied(LiveKitCapacityRenewDenyReason.STALE_LEASE)
            // For example, revision 2 expiring at 10_000 with now 9_000 and a TTL of 5_000 becomes
            // revision 3 expiring at 14_000, keeping 2 and 10_000 as the previous values.
            val renewed = record.copy(
                leaseRevision = record.leaseRevision + 1,
                expiresAtAuthorityMillis = expiresAtAfter(now),
                previousLeaseRevision = record.leaseRevision,
                previousExpiresAtAuthorityMillis = record.expiresAtAuthorityMillis,
            )
            val nextState = state.copy(reservations = state.reservations + (lease.key.value to renewed))
            if (store.compareAndSet(lease.binding.poolId, snapshot.versionToken, nextState)
                    is LiveKitCapacityStateCompareAndSetResult.Applied
            ) {
                return LiveKitCapacityRenewDecision.Ready(renewed.toLease(lease.key, lease.binding), false)
            }
        }
        return renewDenied(LiveKitCapacityRenewDenyReason.STATE_CONFLICT)
    }

    /**
     * Release and reconcile differ only in how the shared close decision is mapped to their result
     * types.
     */
    override suspend fun release(lease: LiveKitCapacityLease): LiveKitCapacityReleaseDecision =
        closeLease(lease).toReleaseDecision()

    override suspend fun reconcile(lease: LiveKitCapacityLease): LiveKitCapacityReconcileDecision =
        closeLease(lease).toReconcileDecision()

    override suspend fun sweepExpired(): LiveKitCapacitySweepDecision {
        if (!config.enabled) return LiveKitCapacitySweepDecision.Disabled
        // One clock reading serves the whole sweep, so a reservation that expires during the sweep
        // waits for the next one.
        val now = store.authoritativeNowMillis()
        var releasedReservations = 0
        // Released occupancy is tallied as a negative change.
        var participantDelta = 0
        var publisherDelta = 0
        var conflictCount = 0
        poolLoop@ for (poolId in store.poolIdsWithExpiredLeases(now, config.sweepBatchLimit)) {
            // Keep closing expired reservations of this pool while each close succeeds.
            while (releasedReservations < config.sweepBatchLimit) {
                var foundExpired = false
                var madeProgress = false
                // Each attempt re-reads the pool and stops early when the state is gone or holds
                // no open expired reservation.
                for (attempt in 0 until compareAndSetAttempts) {
                    val snapshot = store.read(poolId)
                    val state = snapshot.state ?: break
                    // Only one reservation is closed per compare-and-set, so each success is
                    // counted exactly once.
                    val expired = state.reservations.entries.firstOrNull { (_, record) ->
                        record.releaseOutcome == null && record.expiresAtAuthorityMillis <= now
                    } ?: break
                    foundExpired = true
                    val closeState = close(state, expired.key, expired.value)
                    if (store.compareAndSet(poolId, snapshot.versionToken, closeState)
                            is LiveKitCapacityStateCompareAndSetResult.Applied
                    ) {
                        releasedReservations += 1
                        participantDelta -= expired.value.participantDelta
                        publisherDelta -= expired.value.publisherDelta
                        madeProgress = true
                        break
                    }
                }
                // Finding an expired reservation but losing every attempt counts one conflict and
                // moves to the next pool; finding none simply ends this pool.
                if (!madeProgress) {
                    if (foundExpired) conflictCount += 1
                    break
                }
            }
            // With a limit of 2 and three expired reservations in the first pool, two are closed
            // and the sweep ends there.
            if (releasedReservations >= config.sweepBatchLimit) break@poolLoop
        }
        return LiveKitCapacitySweepDecision.Completed(
            releasedReservations,
            participantDelta,
            publisherDelta,
            conflictCount,
        )
    }

    private suspend fun closeLease(lease: LiveKitCapacityLease): SharedCloseDecision {
        if (!config.enabled) return SharedCloseDecision.Disabled
        repeat(compareAndSetAttempts) {
            store.authoritativeNowMillis()
            val snapshot = store.read(lease.binding.poolId)
            val state = snapshot.state ?: return SharedCloseDecision.Unknown
            if (state.binding != lease.binding) return SharedCloseDecision.Stale
            val record = state.reservations[lease.key.value] ?: return SharedCloseDecision.Unknown
            // An already closed record returns its stored outcome with true when it matches the
            // caller's lease, so repeated releases agree; any other lease is stale.
            record.releaseOutcome?.let { outcome ->
                return if (record.matchesCurrent(lease)) {
                    SharedCloseDecision.Closed(outcome, true)
                } else {
                    SharedCloseDecision.Stale
                }
            }
            if (!record.matchesCurrent(lease)) return SharedCloseDecision.Stale
            val closeState = close(state, lease.key.value, record)
            if (store.compareAndSet(lease.binding.poolId, snapshot.versionToken, closeState)
                    is LiveKitCapacityStateCompareAndSetResult.Applied
            ) {
                // The outcome is read back from the state just written, and checkNotNull throws if
                // closing left none.
                return SharedCloseDecision.Closed(
                    checkNotNull(closeState.reservations[lease.key.value]?.releaseOutcome),
                    false,
                )
            }
        }
        return SharedCloseDecision.StateConflict
    }

    /**
     * Saturates instead of overflowing: now = Long.MAX_VALUE - 100 with a TTL of 500 yields
     * Long.MAX_VALUE rather than a negative expiry.
     */
    private fun expiresAtAfter(now: Long): Long =
        if (now > Long.MAX_VALUE - config.leaseTtlMillis) Long.MAX_VALUE else now + config.leaseTtlMillis

    private fun renewDenied(reason: LiveKitCapacityRenewDenyReason): LiveKitCapacityRenewDecision.Denied =
        LiveKitCapacityRenewDecision.Denied(reason)

}
