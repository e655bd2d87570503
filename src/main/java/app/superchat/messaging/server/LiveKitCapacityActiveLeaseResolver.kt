/*
 * Decides whether a participant in one tenant and space holds a live capacity reservation. It
 * reads the authoritative pool snapshot for that scope's configured binding and checks the stored
 * reservation against it. Callers normally enter through resolveExactParticipantScope, which
 * checks the id formats and then hands off to resolve. resolve runs a fixed ladder of checks, and
 * each failure maps to exactly one deny reason. On success it returns the rebuilt lease together
 * with the snapshot's version token. Settings are read once at construction, and nothing else is
 * kept between calls.
 */
package app.superchat.messaging.server

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

internal class LiveKitCapacityActiveLeaseResolver(
  private val store: LiveKitCapacityAuthoritativePoolSnapshotStore,
  config: LiveKitCapacityActiveLeaseResolverConfig = LiveKitCapacityActiveLeaseResolverConfig(),
) {
  private val enabled: Boolean = config.enabled
  private val bindings: List<LiveKitCapacityBinding> = config.bindings.toList()
  private val operationTimeoutMillis: Long = config.operationTimeoutMillis

  /**
   * Ids that do not match the shared patterns are denied as a scope mismatch before the store is
   * touched.
   */
  suspend fun resolveExactParticipantScope(
    tenantId: String,
    spaceId: String,
    participantId: String,
    reservationDigest: LiveKitCapacityReservationDigest,
  ): LiveKitCapacityActiveLeaseResolveDecision {
    if (
      !tenantId.matches(ResolverTenantId) ||
        !spaceId.matches(ResolverResourceId) ||
        !participantId.matches(ResolverResourceId)
    ) {
      return denied(LiveKitCapacityActiveLeaseResolveDenyReason.AUTHORITY_SCOPE_MISMATCH)
    }
    return resolve(
      participant = LiveKitVerifiedParticipantCapacityBinding(
        tenantId = tenantId,
        spaceId = spaceId,
        participantId = participantId,
      ),
      reservationDigest = reservationDigest,
    )
  }

  internal suspend fun resolve(
    participant: LiveKitVerifiedParticipantCapacityBinding,
    reservationDigest: LiveKitCapacityReservationDigest,
  ): LiveKitCapacityActiveLeaseResolveDecision {
    // When disabled, the resolver returns Disabled rather than Denied, ahead of any binding or
    // store lookup.
    if (!enabled) return LiveKitCapacityActiveLeaseResolveDecision.Disabled
    // The config rejects duplicate (tenantId, spaceId) pairs, so a null here can only mean that no
    // binding exists for the participant's scope.
    val binding = bindings.singleOrNull {
      it.tenantId == participant.tenantId && it.spaceId == participant.spaceId
    } ?: return denied(LiveKitCapacityActiveLeaseResolveDenyReason.AUTHORITY_SCOPE_MISMATCH)
    // withTimeoutOrNull yields null only on timeout, because a finished read is always wrapped in
    // SnapshotResult. Cancellation is rethrown so that the caller's coroutine cancellation is not
    // turned into STORE_UNAVAILABLE.
    val snapshot = try {
      withTimeoutOrNull(operationTimeoutMillis) {
        SnapshotResult(store.readAuthoritativePoolSnapshot(binding.poolId))
      }?.value
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      return denied(LiveKitCapacityActiveLeaseResolveDenyReason.STORE_UNAVAILABLE)
    } ?: return denied(LiveKitCapacityActiveLeaseResolveDenyReason.OPERATION_TIMEOUT)
    // A snapshot with no state means the pool has no record of this reservation.
    val state = snapshot.state ?: return denied(
      LiveKitCapacityActiveLeaseResolveDenyReason.RESERVATION_UNKNOWN,
    )
    val versionToken = snapshot.versionToken
      ?: return denied(LiveKitCapacityActiveLeaseResolveDenyReason.SNAPSHOT_CONFLICT)
    // The pool state must carry the same binding (compared with ==) as the one configured for this
    // scope.
    if (state.binding != binding) {
      return denied(LiveKitCapacityActiveLeaseResolveDenyReason.AUTHORITY_SCOPE_MISMATCH)
    }
    // A digest that cannot be parsed into a storage key is reported as a conflict, not as unknown.
    val key = LiveKitCapacityReservationKey.parse(reservationDigest.valueForStorage())
      ?: return denied(LiveKitCapacityActiveLeaseResolveDenyReason.SNAPSHOT_CONFLICT)
    val record = state.reservations[key.value]
      ?: return denied(LiveKitCapacityActiveLeaseResolveDenyReason.RESERVATION_UNKNOWN)
    if (record.intent.binding != binding) {
      return denied(LiveKitCapacityActiveLeaseResolveDenyReason.SNAPSHOT_CONFLICT)
    }
    if (record.releaseOutcome != null) {
      return denied(LiveKitCapacityActiveLeaseResolveDenyReason.RESERVATION_CLOSED)
    }
    // Expiry is judged on the snapshot's authority clock and is inclusive: expiresAt 1000 with now
    // 1000 is already expired.
    if (record.expiresAtAuthorityMillis <= snapshot.nowAuthorityMillis) {
      return denied(LiveKitCapacityActiveLeaseResolveDenyReason.RESERVATION_EXPIRED)
    }
    // Any failed require, or a throw while building the lease, is caught by runCatching and
    // becomes SNAPSHOT_CONFLICT. Example: counts 3/1 with deltas 1/1 and after-counts 3/1 pass,
    // since 1 lies in 1..3.
    val lease = runCatching {
      require(state.participantCount >= 0 && state.publisherCount in 0..state.participantCount)
      require(record.leaseRevision > 0 && record.occupancyRevisionAtReservation >= 0)
      require(
        record.participantDelta in 0..record.participantCountAfterReservation &&
          record.publisherDelta in 0..record.participantDelta &&
          state.participantCount >= record.participantDelta &&
          state.publisherCount >= record.publisherDelta &&
          record.publisherCountAfterReservation in
          record.publisherDelta..record.participantCountAfterReservation &&
          record.occupancyRevisionAtReservation <= state.occupancyRevision,
      )
      // The stored intent must agree field for field with the record's own deltas and
      // after-counts.
      require(
        record.intent.participantDelta == record.participantDelta &&
          record.intent.publisherDelta == record.publisherDelta &&
          record.intent.participantCountAfter == record.participantCountAfterReservation &&
          record.intent.publisherCountAfter == record.publisherCountAfterReservation,
      )
      LiveKitCapacityLease(
        key = key,
        binding = binding,
        participantDelta = record.participantDelta,
        publisherDelta = record.publisherDelta,
        participantCountAfter = record.participantCountAfterReservation,
        publisherCountAfter = record.publisherCountAfterReservation,
        occupancyRevision = record.occupancyRevisionAtReservation,
        leaseRevision = record.leaseRevision,
        expiresAtAuthorityMillis = record.expiresAtAuthorityMillis,
      )
    }.getOrElse {
      return denied(LiveKitCapacityActiveLeaseResolveDenyReason.SNAPSHOT_CONFLICT)
    }
    // The version token is returned alongside the lease.
    return LiveKitCapacityActiveLeaseResolveDecision.Ready(
      LiveKitCapacityResolvedLeaseEvidence(
        participant = participant,
        reservationDigest = reservationDigest,
        lease = lease,
        snapshotVersionToken = versionToken,
      ),
    )
  }

  private fun denied(reason: LiveKitCapacityActiveLeaseResolveDenyReason) =
    LiveKitCapacityActiveLeaseResolveDecision.Denied(reason)

  // Wraps a completed read so that a timeout (null) is told apart from a finished snapshot read.
  private data class SnapshotResult(val value: LiveKitCapacityAuthoritativePoolSnapshot)
}
