/*
 * Keeps an in-memory registry that ties each verified participant to one capacity lease, with a
 * version number so callers can bind, look up and end leases without overwriting each other. Every
 * operation first checks config.enabled and returns a Disabled decision without touching state.
 * Otherwise all reads and writes of the map, the version counter and the last clock reading happen
 * under one mutex. bind creates or replaces a record, terminate closes it and bumps its version,
 * and lookup reports its state. Successful calls return a handle whose version token later changes
 * must present, and records are never removed.
 */
package app.superchat.messaging.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InMemoryLiveKitCapacityLeaseBindingRegistry(
    private val config: LiveKitCapacityLeaseBindingRegistryConfig = LiveKitCapacityLeaseBindingRegistryConfig(),
    private val clock: LiveKitCapacityMonotonicClock = LeaseBindingSystemMonotonicClock(),
) : LiveKitCapacityLeaseBindingRegistry {
    private val mutex = Mutex()
    /**
     * Keyed by participant, so a replacement overwrites the entry and the map holds one record per
     * participant ever bound.
     */
    private val records = LinkedHashMap<LiveKitVerifiedParticipantCapacityBinding, Record>()
    /**
     * One counter serves creation, replacement and termination, so versions are unique across all
     * participants and start at 1.
     */
    private var nextVersion = 1L
    /**
     * Starting at Long.MIN_VALUE lets the first non-negative clock reading pass the monotonic
     * check.
     */
    private var lastObservedMillis = Long.MIN_VALUE

    override suspend fun bind(
        participant: LiveKitVerifiedParticipantCapacityBinding,
        reservationDigest: LiveKitCapacityReservationDigest,
        lease: LiveKitCapacityLease,
        expectedVersionToken: LiveKitCapacityLeaseBindingVersionToken?,
    ): LiveKitCapacityLeaseBindDecision =
        if (!config.enabled) {
            LiveKitCapacityLeaseBindDecision.Disabled
        } else {
            mutex.withLock {
                val nowAuthorityMillis = nowAuthorityMillis()
                when {
                    // Scope, digest and expiry checks run before any stored record is read, so a
                    // failing request is denied even if an identical binding already exists.
                    participant.tenantId != lease.binding.tenantId || participant.spaceId != lease.binding.spaceId ->
                        denied(LiveKitCapacityLeaseBindDenyReason.AUTHORITY_SCOPE_MISMATCH)

                    reservationDigest.value != lease.key.value ->
                        denied(LiveKitCapacityLeaseBindDenyReason.RESERVATION_DIGEST_MISMATCH)

                    // Equality counts as expired: a lease ending at 1000 is rejected when the
                    // clock reads 1000.
                    lease.expiresAtAuthorityMillis <= nowAuthorityMillis ->
                        denied(LiveKitCapacityLeaseBindDenyReason.LEASE_EXPIRED)

                    else -> {
                        val existing = records[participant]
                        when {
                            // A token implies the caller has seen a record, so presenting one when
                            // none exists is stale rather than a new binding.
                            existing == null && expectedVersionToken != null ->
                                denied(LiveKitCapacityLeaseBindDenyReason.STALE_VERSION)

                            // The limit only stops new participants; replacing an existing record
                            // never reaches this check.
                            existing == null && records.size >= config.maximumBindings ->
                                denied(LiveKitCapacityLeaseBindDenyReason.REGISTRY_LIMIT)

                            existing == null -> {
                                val created =
                                    Record(
                                        participant = participant,
                                        reservationDigest = reservationDigest,
                                        lease = lease,
                                        version = allocateVersion(),
                                    )
                                records[participant] = created
                                ready(created, replayed = false)
                            }

                            // An exact retry (same digest, lease matching exactly) returns the
                            // current handle as replayed, without checking the token, even when
                            // the binding is closed.
                            existing.matches(reservationDigest, lease) -> ready(existing, replayed = true)

                            existing.terminalFromVersion != null ->
                                denied(LiveKitCapacityLeaseBindDenyReason.BINDING_CLOSED)

                            existing.reservationDigest != reservationDigest ->
                                denied(LiveKitCapacityLeaseBindDenyReason.RESERVATION_DIGEST_MISMATCH)

                            // Replacement needs the token for the record's current version; of two
                            // callers holding the same handle, only the first succeeds, because it
                            // allocates a new version.
                            expectedVersionToken == null || !expectedVersionToken.matches(existing.version) ->
                                denied(LiveKitCapacityLeaseBindDenyReason.STALE_VERSION)

                            // The new lease must be the exact successor of the stored one, as
                            // decided by isExactSuccessorOf.
                            !lease.isExactSuccessorOf(existing.lease) ->
                                denied(LiveKitCapacityLeaseBindDenyReason.LEASE_VERSION_INVALID)

                            else -> {
                                // A replacement is a fresh Record, so terminalFromVersion starts
                                // null again.
                                val replacement =
                                    Record(
                                        participant = participant,
                                        reservationDigest = reservationDigest,
                                        lease = lease,
                                        version = allocateVersion(),
                                    )
                                records[participant] = replacement
                                ready(replacement, replayed = false)
                            }
                        }
                    }
                }
            }
        }

    override suspend fun lookup(
        participant: LiveKitVerifiedParticipantCapacityBinding,
    ): LiveKitCapacityLeaseLookupDecision =
        if (!config.enabled) {
            LiveKitCapacityLeaseLookupDecision.Disabled
        } else {
            mutex.withLock {
                val record = records[participant]
                when {
                    record == null -> LiveKitCapacityLeaseLookupDecision.Unknown
                    record.terminalFromVersion != null -> LiveKitCapacityLeaseLookupDecision.Closed
                    // Closed is checked before expiry, so a terminated binding whose lease has
                    // also run out reports Closed.
                    record.lease.expiresAtAuthorityMillis <= nowAuthorityMillis() ->
                        LiveKitCapacityLeaseLookupDecision.Expired
                    else -> LiveKitCapacityLeaseLookupDecision.Ready(record.handle())
                }
            }
        }

    override suspend fun terminate(
        authority: LiveKitCapacityLeaseTerminalAuthority,
        handle: LiveKitCapacityLeaseBindingHandle,
    ): LiveKitCapacityLeaseTerminalDecision {
        if (!config.enabled) return LiveKitCapacityLeaseTerminalDecision.Disabled
        // Only a participant-scoped authority may terminate; RoomFinished is refused before the
        // lock is taken.
        if (authority is LiveKitCapacityLeaseTerminalAuthority.RoomFinished) {
            return terminalDenied(LiveKitCapacityLeaseTerminalDenyReason.PARTICIPANT_BINDING_REQUIRED)
        }
        val participantAuthority = authority as LiveKitCapacityLeaseTerminalAuthority.VerifiedParticipant
        // These checks read only the arguments, so they run outside the mutex.
        if (participantAuthority.participant != handle.participant) {
            return terminalDenied(LiveKitCapacityLeaseTerminalDenyReason.AUTHORITY_SCOPE_MISMATCH)
        }
        return mutex.withLock {
            val record = records[participantAuthority.participant]
            when {
                record == null -> terminalDenied(LiveKitCapacityLeaseTerminalDenyReason.UNKNOWN_BINDING)
                // A handle issued before termination carries the old version: a record at version
                // 5, once terminated, has terminalFromVersion 5 and version 6, so token 5 lands
                // here and gets the same lease back as replayed.
                record.terminalFromVersion.let { it != null && handle.versionToken.matches(it) } ->
                    LiveKitCapacityLeaseTerminalDecision.Terminated(record.lease, replayed = true)

                // Any other token, or a handle whose digest or lease differs from the record, is
                // rejected as stale.
                !handle.versionToken.matches(record.version) ||
                    !record.matches(handle.reservationDigest, handle.lease) ->
                    terminalDenied(LiveKitCapacityLeaseTerminalDenyReason.STALE_VERSION)

                // A handle with the version current after termination also replays the stored lease.
                record.terminalFromVersion != null ->
                    LiveKitCapacityLeaseTerminalDecision.Terminated(record.lease, replayed = true)

                // Expiry is checked only for open bindings; a closed binding still replays above
                // whatever the clock reads.
                record.lease.expiresAtAuthorityMillis <= nowAuthorityMillis() ->
                    terminalDenied(LiveKitCapacityLeaseTerminalDenyReason.LEASE_EXPIRED)

                else -> {
                    // The old version is saved before a new one is allocated, so both the
                    // pre-termination handle and the new version identify the closed binding.
                    record.terminalFromVersion = record.version
                    record.version = allocateVersion()
                    LiveKitCapacityLeaseTerminalDecision.Terminated(record.lease, replayed = false)
                }
            }
        }
    }

    /**
     * Each reading advances lastObservedMillis; a negative or backward reading throws out of the
     * caller's withLock block, leaving the records unchanged.
     */
    private fun nowAuthorityMillis(): Long {
        val now = clock.nowMillis()
        if (now < 0L || now < lastObservedMillis) {
            throw IllegalStateException("livekit_capacity_lease_binding_clock_not_monotonic")
        }
        lastObservedMillis = now
        return now
    }

    // After Long.MAX_VALUE the counter drops to 0, so every later allocation fails.
    private fun allocateVersion(): Long {
        val version = nextVersion
        if (version <= 0L) throw IllegalStateException("livekit_capacity_lease_binding_version_exhausted")
        nextVersion = if (version == Long.MAX_VALUE) 0L else version + 1L
        return version
    }

    private fun ready(record: Record, replayed: Boolean): LiveKitCapacityLeaseBindDecision.Ready =
        LiveKitCapacityLeaseBindDecision.Ready(
            handle = record.handle(),
            replayed = replayed,
        )

    /**
     * version and terminalFromVersion change only in terminate, under the mutex.
     */
    private class Record(
        val participant: LiveKitVerifiedParticipantCapacityBinding,
        val reservationDigest: LiveKitCapacityReservationDigest,
        val lease: LiveKitCapacityLease,
        var version: Long,
        // Version the binding held when it was terminated; null while it is open.
        var terminalFromVersion: Long? = null,
    ) {
        // The record's version is not compared, only the digest by equality and the lease by
        // matchesExact.
        fun matches(
            digest: LiveKitCapacityReservationDigest,
            candidate: LiveKitCapacityLease,
        ): Boolean =
            reservationDigest == digest &&
                lease.matchesExact(candidate)

        // The handle captures the version at this moment; a later termination or replacement makes
        // its token stale for further changes.
        fun handle(): LiveKitCapacityLeaseBindingHandle =
            LiveKitCapacityLeaseBindingHandle(
                participant = participant,
                reservationDigest = reservationDigest,
                lease = lease,
                versionToken = LiveKitCapacityLeaseBindingVersionToken.from(version),
            )
    }
}
