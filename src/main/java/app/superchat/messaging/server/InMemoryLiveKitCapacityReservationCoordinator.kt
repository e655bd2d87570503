/*
 * Keeps LiveKit capacity reservations in process memory, tracking participant and publisher counts
 * per pool and one lease record per reservation key. Each public operation returns a Disabled
 * decision when config.enabled is false; otherwise its map updates happen inside one coroutine
 * Mutex. reserve checks an admission against the pool's current counts and records a lease with a
 * TTL, and renew issues a successor lease with a higher leaseRevision. release and reconcile both
 * go through releaseOnce, which subtracts a lease's deltas once and replays the stored outcome
 * afterwards, while sweepExpired releases a bounded batch of expired leases. Time comes from an
 * injected clock that must never go backwards.
 */
package app.superchat.messaging.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InMemoryLiveKitCapacityReservationCoordinator(
    private val config: LiveKitCapacityReservationCoordinatorConfig = LiveKitCapacityReservationCoordinatorConfig(),
    private val clock: LiveKitCapacityMonotonicClock = SystemLiveKitCapacityMonotonicClock(),
) : LiveKitCapacityReservationCoordinator {
    private val mutex = Mutex()
    /**
     * Keyed by poolId and created lazily by the first reserve for that pool.
     */
    private val pools = mutableMapOf<String, PoolState>()
    /**
     * Keyed by the reservation key's value, and no entry is ever removed, so a released or expired
     * key keeps its record and later reserves with the same intent are denied LEASE_CLOSED.
     */
    private val reservations = mutableMapOf<String, ReservationRecord>()
    /**
     * High-water mark that nowLocked compares each clock reading against.
     */
    private var lastObservedMonotonicMillis = Long.MIN_VALUE

    override suspend fun reserve(
        pool: ProfileCapacityPoolSelectionDecision.Ready,
        admission: LiveKitCapacityAdmissionDecision.Ready,
        key: LiveKitCapacityReservationKey,
    ): LiveKitCapacityReserveDecision {
        if (!config.enabled) return LiveKitCapacityReserveDecision.Disabled
        val selection = pool.selection
        val reservation = admission.reservation
        // A null binding is mapped by denied to NON_LIVEKIT_POOL_SELECTION or
        // AUTHORITY_SCOPE_MISMATCH, depending on the selected resource.
        val binding = bindingFor(selection, reservation) ?: return denied(selection)
        val intent = ReservationIntent.from(binding, reservation)
        mutex.withLock {
            val now = nowLocked()
            // A repeated key is checked in order: different intent, then already closed, then
            // expired, else the stored lease is replayed without touching counts; an expired
            // record is released first so its deltas go back to the pool.
            reservations[key.value]?.let { existing ->
                return when {
                    existing.intent != intent -> LiveKitCapacityReserveDecision.Denied(
                        LiveKitCapacityReservationDenyReason.IDEMPOTENCY_CONFLICT,
                    )
                    existing.releaseOutcome != null -> LiveKitCapacityReserveDecision.Denied(
                        LiveKitCapacityReservationDenyReason.LEASE_CLOSED,
                    )
                    existing.lease.expiresAtAuthorityMillis <= now -> {
                        releaseRecordLocked(existing)
                        LiveKitCapacityReserveDecision.Denied(LiveKitCapacityReservationDenyReason.LEASE_EXPIRED)
                    }
                    else -> LiveKitCapacityReserveDecision.Ready(existing.lease, replayed = true)
                }
            }
            // Recovers the counts the admission assumed, e.g. participantCountAfter 5 with
            // participantDelta 1 gives 4, and the pool must hold exactly 4.
            val participantBefore = reservation.participantCountAfter - reservation.participantDelta
            val publisherBefore = reservation.publisherCountAfter - reservation.publisherDelta
            // A new pool is seeded from those assumed counts, so the first reservation for a pool
            // always passes the staleness check below.
            val state = pools.getOrPut(reservation.poolId) {
                PoolState(binding, participantBefore, publisherBefore, 0L)
            }
            if (state.binding != binding) {
                return LiveKitCapacityReserveDecision.Denied(LiveKitCapacityReservationDenyReason.POOL_BINDING_MISMATCH)
            }
            // Optimistic check: any reserve or release since the admission was computed changes
            // the counts and makes this admission stale.
            if (state.participantCount != participantBefore || state.publisherCount != publisherBefore) {
                return LiveKitCapacityReserveDecision.Denied(LiveKitCapacityReservationDenyReason.STALE_ADMISSION)
            }
            state.participantCount = reservation.participantCountAfter
            state.publisherCount = reservation.publisherCountAfter
            // Zero-delta reservations leave occupancyRevision unchanged, so several leases can
            // carry the same revision.
            if (reservation.participantDelta != 0 || reservation.publisherDelta != 0) state.occupancyRevision++
            val lease = LiveKitCapacityLease(
                key = key,
                binding = binding,
                participantDelta = reservation.participantDelta,
                publisherDelta = reservation.publisherDelta,
                participantCountAfter = state.participantCount,
                publisherCountAfter = state.publisherCount,
                occupancyRevision = state.occupancyRevision,
                leaseRevision = 1,
                expiresAtAuthorityMillis = expiryAfter(now),
            )
            // Storing the intent lets a retry with the same key be told apart from a conflicting
            // reuse.
            reservations[key.value] = ReservationRecord(intent = intent, lease = lease)
            return LiveKitCapacityReserveDecision.Ready(lease, replayed = false)
        }
    }

    override suspend fun release(lease: LiveKitCapacityLease): LiveKitCapacityReleaseDecision {
        if (!config.enabled) return LiveKitCapacityReleaseDecision.Disabled
        return when (val outcome = releaseOnce(lease)) {
            ReleaseOutcome.Unknown -> LiveKitCapacityReleaseDecision.UnknownLease
            ReleaseOutcome.Stale -> LiveKitCapacityReleaseDecision.StaleLease
            is ReleaseOutcome.Known -> LiveKitCapacityReleaseDecision.Released(
                participantDelta = outcome.participantDelta,
                publisherDelta = outcome.publisherDelta,
                participantCountAfter = outcome.participantCountAfter,
                publisherCountAfter = outcome.publisherCountAfter,
                occupancyRevision = outcome.occupancyRevision,
                replayed = outcome.replayed,
            )
        }
    }

    override suspend fun renew(lease: LiveKitCapacityLease): LiveKitCapacityRenewDecision {
        if (!config.enabled) return LiveKitCapacityRenewDecision.Disabled
        mutex.withLock {
            val now = nowLocked()
            val record = reservations[lease.key.value] ?: return renewDenied(LiveKitCapacityRenewDenyReason.UNKNOWN_LEASE)
            if (record.releaseOutcome != null) return renewDenied(LiveKitCapacityRenewDenyReason.STALE_LEASE)
            // Repeating a renewal of the same lease replays the lease it already produced.
            if (record.renewedFrom === lease && record.lease === record.renewedTo) {
                return LiveKitCapacityRenewDecision.Ready(record.lease, replayed = true)
            }
            // Compares by identity, so only the exact lease object last issued can be renewed; an
            // equal copy is treated as stale.
            if (record.lease !== lease || record.lease.binding != lease.binding) {
                return renewDenied(LiveKitCapacityRenewDenyReason.STALE_LEASE)
            }
            // An expired lease is released here, returning its deltas to the pool, instead of
            // being extended.
            if (lease.expiresAtAuthorityMillis <= now) {
                releaseRecordLocked(record)
                return renewDenied(LiveKitCapacityRenewDenyReason.EXPIRED_LEASE)
            }
            val renewed = LiveKitCapacityLease(
                key = lease.key,
                binding = lease.binding,
                participantDelta = lease.participantDelta,
                publisherDelta = lease.publisherDelta,
                participantCountAfter = lease.participantCountAfter,
                publisherCountAfter = lease.publisherCountAfter,
                occupancyRevision = lease.occupancyRevision,
                leaseRevision = lease.leaseRevision + 1,
                expiresAtAuthorityMillis = expiryAfter(now),
            )
            // Remembering both ends of this renewal lets a retry with the previous lease object
            // replay the result above, until another renewal replaces them.
            record.renewedFrom = lease
            record.renewedTo = renewed
            record.lease = renewed
            return LiveKitCapacityRenewDecision.Ready(renewed, replayed = false)
        }
    }

    override suspend fun reconcile(lease: LiveKitCapacityLease): LiveKitCapacityReconcileDecision {
        if (!config.enabled) return LiveKitCapacityReconcileDecision.Disabled
        return when (val outcome = releaseOnce(lease)) {
            ReleaseOutcome.Unknown -> LiveKitCapacityReconcileDecision.UnknownLease
            ReleaseOutcome.Stale -> LiveKitCapacityReconcileDecision.StaleLease
            is ReleaseOutcome.Known -> LiveKitCapacityReconcileDecision.Reconciled(
                participantDelta = outcome.participantDelta,
                publisherDelta = outcome.publisherDelta,
                participantCountAfter = outcome.participantCountAfter,
                publisherCountAfter = outcome.publisherCountAfter,
                occupancyRevision = outcome.occupancyRevision,
                replayed = outcome.replayed,
            )
        }
    }

    override suspend fun sweepExpired(): LiveKitCapacitySweepDecision {
        if (!config.enabled) return LiveKitCapacitySweepDecision.Disabled
        mutex.withLock {
            val now = nowLocked()
            // Scans every record, then keeps the first sweepBatchLimit in the map's insertion
            // order; any other expired leases wait for a later sweep.
            val expired = reservations.values
                .filter { it.releaseOutcome == null && it.lease.expiresAtAuthorityMillis <= now }
                .take(config.sweepBatchLimit)
            // Sums of the negated release deltas, e.g. two expired leases with participantDelta 1
            // each give -2.
            var participantDelta = 0
            var publisherDelta = 0
            expired.forEach {
                val outcome = releaseRecordLocked(it)
                participantDelta += outcome.participantDelta
                publisherDelta += outcome.publisherDelta
            }
            return LiveKitCapacitySweepDecision.Completed(
                expiredReservations = expired.size,
                participantDelta = participantDelta,
                publisherDelta = publisherDelta,
            )
        }
    }

    private suspend fun releaseOnce(lease: LiveKitCapacityLease): ReleaseOutcome =
        mutex.withLock {
            // Called only to check and advance the monotonic clock; release does not reject an
            // expired lease.
            nowLocked()
            val record = reservations[lease.key.value] ?: return ReleaseOutcome.Unknown
            // A lease superseded by a renewal no longer matches by identity and is reported as
            // stale.
            if (record.lease !== lease || record.lease.binding != lease.binding) return ReleaseOutcome.Stale
            record.releaseOutcome?.let { return it.copy(replayed = true) }
            return releaseRecordLocked(record)
        }

    private fun releaseRecordLocked(record: ReservationRecord): ReleaseOutcome.Known {
        // Makes a release idempotent across the sweep, reserve, renew and release paths by
        // replaying the first outcome.
        record.releaseOutcome?.let { return it.copy(replayed = true) }
        val lease = record.lease
        // A missing pool, a changed binding or counts below the lease's deltas throw
        // IllegalStateException rather than corrupting the counts.
        val state = pools[lease.binding.poolId] ?: error("livekit_capacity_pool_missing")
        check(state.binding == lease.binding) { "livekit_capacity_binding_changed" }
        check(state.participantCount >= lease.participantDelta && state.publisherCount >= lease.publisherDelta) {
            "livekit_capacity_release_underflow"
        }
        // Subtracting here undoes what reserve added, since the lease holds the same deltas that
        // were applied.
        state.participantCount -= lease.participantDelta
        state.publisherCount -= lease.publisherDelta
        if (lease.participantDelta != 0 || lease.publisherDelta != 0) state.occupancyRevision++
        val outcome = ReleaseOutcome.Known(
            participantDelta = -lease.participantDelta,
            publisherDelta = -lease.publisherDelta,
            participantCountAfter = state.participantCount,
            publisherCountAfter = state.publisherCount,
            occupancyRevision = state.occupancyRevision,
            replayed = false,
        )
        // Storing the outcome marks the record closed, which reserve, renew and sweepExpired all
        // check.
        record.releaseOutcome = outcome
        return outcome
    }

    private fun nowLocked(): Long {
        val now = clock.nowMillis()
        // Throws IllegalStateException on a negative reading or one earlier than the last; equal
        // readings are accepted.
        check(now >= 0 && now >= lastObservedMonotonicMillis) { "livekit_capacity_clock_not_monotonic" }
        lastObservedMonotonicMillis = now
        return now
    }

    /**
     * Saturating addition: with a TTL of 30000 and now at Long.MAX_VALUE minus 10, the expiry is
     * Long.MAX_VALUE rather than an overflowed negative value.
     */
    private fun expiryAfter(now: Long): Long =
        if (now > Long.MAX_VALUE - config.leaseTtlMillis) Long.MAX_VALUE else now + config.leaseTtlMillis

    private fun renewDenied(reason: LiveKitCapacityRenewDenyReason): LiveKitCapacityRenewDecision.Denied =
        LiveKitCapacityRenewDecision.Denied(reason)

    /**
     * Builds the denial used when bindingFor finds no binding for the selection and reservation.
     */
    private fun denied(selection: ProfileCapacityPoolSelection): LiveKitCapacityReserveDecision.Denied =
        LiveKitCapacityReserveDecision.Denied(
            if (selection.resource != CapacityPoolResource.LIVEKIT) {
                LiveKitCapacityReservationDenyReason.NON_LIVEKIT_POOL_SELECTION
            } else {
                LiveKitCapacityReservationDenyReason.AUTHORITY_SCOPE_MISMATCH
            },
        )
}
