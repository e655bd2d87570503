/*
 * Decides whether a subject may join a capacity pool by running checks in a fixed order:
 * enablement and the tenant allow-list, Corp eligibility, pool scope, class against environment,
 * snapshot scope and sanity, participant and then publisher headroom, and managed-recording
 * authority. The first failing check picks the Denied reason, so reordering the checks changes
 * what callers see. Ready counts are the snapshot counts plus increments, and nothing is stored.
 */
package app.superchat.messaging.server

/**
 * Pure admission decision over subject, pool and snapshot facts. It does not write; a Ready result
 * carries the reservation that admission would produce.
 */
class LiveKitCapacityAdmissionPolicy(
  private val enabled: Boolean = false,
  admittedTenantIds: Set<String> = emptySet(),
) {
  /**
   * Copied with toSet, so later changes to the caller's set do not alter which tenants are
   * admitted.
   */
  private val admittedTenantIds = admittedTenantIds.toSet()

  fun evaluate(
    subject: LiveKitAdmissionSubjectAuthority,
    pool: LiveKitCapacityPoolAuthority,
    snapshot: LiveKitCapacitySnapshot,
    requestedRole: LiveKitAdmissionRole,
    requestedRecordingMode: LiveKitServerRecordingMode = LiveKitServerRecordingMode.DISABLED,
    recordingAuthority: LiveKitManagedRecordingAuthority? = null,
  ): LiveKitCapacityAdmissionDecision {
    // A disabled policy or an unlisted tenant yields Disabled rather than Denied; with the
    // constructor defaults, every subject gets Disabled.
    if (!enabled || subject.tenantId !in admittedTenantIds) return LiveKitCapacityAdmissionDecision.Disabled
    // Both the subject and the pool must be Corp, so a Corp subject on a non-Corp pool is refused
    // here.
    if (subject.product != SpaceProduct.Corp || pool.product != SpaceProduct.Corp) {
      return denied(LiveKitCapacityDenyReason.PRODUCT_NOT_ELIGIBLE)
    }
    if (pool.tenantId != subject.tenantId ||
      pool.product != subject.product ||
      pool.deploymentId != subject.deploymentId
    ) {
      return denied(LiveKitCapacityDenyReason.POOL_SCOPE_MISMATCH)
    }
    if (!pool.capacityClass.matches(pool.environment)) {
      return denied(LiveKitCapacityDenyReason.CAPACITY_CLASS_ENVIRONMENT_MISMATCH)
    }
    // A snapshot taken under a different policy revision is denied rather than counted against the
    // current limits.
    if (
      snapshot.tenantId != pool.tenantId ||
      snapshot.deploymentId != pool.deploymentId ||
      snapshot.poolId != pool.poolId ||
      snapshot.policyRevision != pool.policyRevision
    ) {
      return denied(LiveKitCapacityDenyReason.SNAPSHOT_SCOPE_MISMATCH)
    }
    if (!snapshot.isStructurallyValid(pool)) return denied(LiveKitCapacityDenyReason.SNAPSHOT_INVALID)

    // A retry by a participant who is already admitted costs nothing, so the count is not doubled.
    val participantIncrement = if (snapshot.participantAlreadyAdmitted) 0 else 1
    // Subscribers never take a publisher slot, and a publisher who is already admitted is also
    // free.
    val publisherIncrement = when {
      requestedRole != LiveKitAdmissionRole.PUBLISHER -> 0
      snapshot.publisherAlreadyAdmitted -> 0
      else -> 1
    }

    // A count that this attempt increments must still be below its limit. Reaching the limit after
    // reservation is allowed; crossing it is not.
    if (snapshot.participantCount > pool.capacityClass.participantLimit ||
      participantIncrement == 1 && snapshot.participantCount == pool.capacityClass.participantLimit
    ) {
      return denied(LiveKitCapacityDenyReason.PARTICIPANT_CAPACITY_EXHAUSTED)
    }
    // Example: STAGE_100 with 9 publishers and a new publisher gives 9 == 9 with an increment of
    // 1, so it is denied; a publisher who is already admitted passes with an increment of 0.
    if (snapshot.publisherCount > pool.capacityClass.publisherLimit ||
      publisherIncrement == 1 && snapshot.publisherCount == pool.capacityClass.publisherLimit
    ) {
      return denied(LiveKitCapacityDenyReason.PUBLISHER_CAPACITY_EXHAUSTED)
    }

    // This check runs only after capacity passes, so capacity denials take precedence.
    if (
      requestedRecordingMode == LiveKitServerRecordingMode.MANAGED &&
      !recordingIsAuthorized(subject, pool, recordingAuthority)
    ) {
      return denied(LiveKitCapacityDenyReason.MANAGED_RECORDING_NOT_AUTHORIZED)
    }

    // Example: 24 of 25 participants plus a new one gives an increment of 1 and a resulting count
    // of 25. publisherRequested reflects the requested role even when publisherIncrement is 0.
    return LiveKitCapacityAdmissionDecision.Ready(
      LiveKitCapacityReservation(
        tenantId = pool.tenantId,
        deploymentId = pool.deploymentId,
        poolId = pool.poolId,
        capacityClass = pool.capacityClass,
        policyRevision = pool.policyRevision,
        participantIncrement = participantIncrement,
        publisherIncrement = publisherIncrement,
        resultingParticipantCount = snapshot.participantCount + participantIncrement,
        resultingPublisherCount = snapshot.publisherCount + publisherIncrement,
        publisherRequested = requestedRole == LiveKitAdmissionRole.PUBLISHER,
        recordingMode = requestedRecordingMode,
      ),
    )
  }

  /**
   * A null authority, confidential media, an unready recorder or any scope mismatch against the
   * pool fails.
   */
  private fun recordingIsAuthorized(
    subject: LiveKitAdmissionSubjectAuthority,
    pool: LiveKitCapacityPoolAuthority,
    authority: LiveKitManagedRecordingAuthority?,
  ): Boolean =
    subject.mediaConfidentiality == LiveKitMediaConfidentiality.STANDARD &&
      pool.managedRecorderReady &&
      authority != null &&
      authority.tenantId == pool.tenantId &&
      authority.deploymentId == pool.deploymentId &&
      authority.poolId == pool.poolId &&
      authority.policyRevision == pool.policyRevision

  private fun denied(reason: LiveKitCapacityDenyReason): LiveKitCapacityAdmissionDecision.Denied =
    LiveKitCapacityAdmissionDecision.Denied(reason)
}
