/*
 * Turns shared pool records and close results into lease and decision values, and applies a lease
 * close to the shared pool state. A caller's lease is checked against a record either as the
 * record's current version or as the version it was renewed from. close() subtracts the record's
 * deltas from the pool counts, advances the occupancy revision when a count changes, and keeps the
 * closed record in the map with its outcome attached.
 */
package app.superchat.messaging.server

/**
 * Maps each close result to a release decision; a Closed result's outcome fields and replayed flag
 * are copied into Released unchanged.
 */
internal fun SharedCloseDecision.toReleaseDecision(): LiveKitCapacityReleaseDecision = when (this) {
    SharedCloseDecision.Disabled -> LiveKitCapacityReleaseDecision.Disabled
    SharedCloseDecision.Unknown -> LiveKitCapacityReleaseDecision.UnknownLease
    SharedCloseDecision.Stale -> LiveKitCapacityReleaseDecision.StaleLease
    SharedCloseDecision.StateConflict -> LiveKitCapacityReleaseDecision.StateConflict
    is SharedCloseDecision.Closed -> LiveKitCapacityReleaseDecision.Released(
        participantDelta = outcome.participantDelta,
        publisherDelta = outcome.publisherDelta,
        participantCountAfter = outcome.participantCountAfter,
        publisherCountAfter = outcome.publisherCountAfter,
        occupancyRevision = outcome.occupancyRevision,
        replayed = replayed
    )
}

/**
 * The same mapping as toReleaseDecision, but into reconcile decisions, so Closed becomes
 * Reconciled with identical fields.
 */
internal fun SharedCloseDecision.toReconcileDecision(): LiveKitCapacityReconcileDecision = when (this) {
    SharedCloseDecision.Disabled -> LiveKitCapacityReconcileDecision.Disabled
    SharedCloseDecision.Unknown -> LiveKitCapacityReconcileDecision.UnknownLease
    SharedCloseDecision.Stale -> LiveKitCapacityReconcileDecision.StaleLease
    SharedCloseDecision.StateConflict -> LiveKitCapacityReconcileDecision.StateConflict
    is SharedCloseDecision.Closed -> LiveKitCapacityReconcileDecision.Reconciled(
        participantDelta = outcome.participantDelta,
        publisherDelta = outcome.publisherDelta,
        participantCountAfter = outcome.participantCountAfter,
        publisherCountAfter = outcome.publisherCountAfter,
        occupancyRevision = outcome.occupancyRevision,
        replayed = replayed
    )
}

/**
 * Builds a lease from the values captured at reservation; the record does not hold the key or
 * binding, so the caller must supply them.
 */
internal fun LiveKitCapacitySharedReservationRecord.toLease(
    key: LiveKitCapacityReservationKey,
    binding: LiveKitCapacityBinding
): LiveKitCapacityLease = LiveKitCapacityLease(
    reservationKey = key,
    binding = binding,
    participantDelta = participantDelta,
    publisherDelta = publisherDelta,
    participantCountAfter = participantCountAfterReservation,
    publisherCountAfter = publisherCountAfterReservation,
    occupancyRevision = occupancyRevisionAtReservation,
    leaseRevision = leaseRevision,
    expiresAtAuthorityMillis = expiresAtAuthorityMillis
)

/**
 * Compares only fields fixed at reservation time, which matchesRenewedFrom expects a renewal to
 * leave unchanged.
 */
private fun LiveKitCapacitySharedReservationRecord.matchesBase(lease: LiveKitCapacityLease): Boolean =
    participantDelta == lease.participantDelta &&
        publisherDelta == lease.publisherDelta &&
        participantCountAfterReservation == lease.participantCountAfter &&
        publisherCountAfterReservation == lease.publisherCountAfter &&
        occupancyRevisionAtReservation == lease.occupancyRevision

/**
 * True when the lease is this record's present version: the base fields match and so do the lease
 * revision and expiry.
 */
internal fun LiveKitCapacitySharedReservationRecord.matchesCurrent(lease: LiveKitCapacityLease): Boolean =
    matchesBase(lease) &&
        leaseRevision == lease.leaseRevision &&
        expiresAtAuthorityMillis == lease.expiresAtAuthorityMillis

/**
 * True when the lease is the version this record was renewed from; for example, a lease at
 * revision 4 matches a record at revision 5 whose renewedFromRevision is 4 and whose
 * renewedFromExpiresAtAuthorityMillis equals the lease's expiry. A record with null renewal fields
 * never matches.
 */
internal fun LiveKitCapacitySharedReservationRecord.matchesRenewedFrom(lease: LiveKitCapacityLease): Boolean =
    matchesBase(lease) &&
        renewedFromRevision == lease.leaseRevision &&
        renewedFromExpiresAtAuthorityMillis == lease.expiresAtAuthorityMillis &&
        leaseRevision == lease.leaseRevision + 1L

/**
 * Returns a new pool state with the record's deltas released and the closed record stored under
 * key; the receiver itself is left as it was.
 */
internal fun LiveKitCapacitySharedPoolState.close(
    key: String,
    record: LiveKitCapacitySharedReservationRecord
): LiveKitCapacitySharedPoolState {
    // A record that already carries an outcome has been released, and closing it again would
    // subtract its deltas twice.
    check(record.releaseOutcome == null) { "livekit_capacity_shared_lease_already_closed" }
    // Stops counts from going negative; for example, participantCount 2 with participantDelta 3
    // fails here.
    check(participantCount >= record.participantDelta && publisherCount >= record.publisherDelta) {
        "livekit_capacity_shared_release_underflow"
    }
    val participantCountAfter = participantCount - record.participantDelta
    val publisherCountAfter = publisherCount - record.publisherDelta
    // The occupancy revision only advances when the release actually changes a count.
    val nextRevision = occupancyRevision + if (record.participantDelta == 0 && record.publisherDelta == 0) 0L else 1L
    // Outcome deltas are the reservation deltas negated: a +1 participant reservation closed at
    // count 5 gives delta -1 and participantCountAfter 4.
    val outcome = LiveKitCapacitySharedReleaseOutcome(
        participantDelta = -record.participantDelta,
        publisherDelta = -record.publisherDelta,
        participantCountAfter = participantCountAfter,
        publisherCountAfter = publisherCountAfter,
        occupancyRevision = nextRevision
    )
    // Adding the pair replaces the open record under the same key with its closed copy instead of
    // removing it.
    return copy(
        participantCount = participantCountAfter,
        publisherCount = publisherCountAfter,
        occupancyRevision = nextRevision,
        reservations = reservations + (key to record.copy(releaseOutcome = outcome))
    )
}
