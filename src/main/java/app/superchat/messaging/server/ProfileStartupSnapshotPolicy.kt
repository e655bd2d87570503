package app.superchat.messaging.server

import app.superchat.messaging.MessagingPrincipalContextDto

class ProfileStartupSnapshotPolicy(
  private val config: ProfileStartupSnapshotPolicyConfig = ProfileStartupSnapshotPolicyConfig(),
) {
  /**
   * Checks run in a fixed order and the first failure decides. Disabled is returned when the
   * feature is off and also when the tenant is outside the cohort.
   */
  fun project(
    container: ProfileContainerDecision,
    currentPrincipalContext: MessagingPrincipalContextDto?,
    evidence: ProfileStartupSnapshotEvidence?,
    previous: ProfileStartupSnapshot? = null,
  ): ProfileStartupSnapshotDecision {
    if (!config.enabled) return ProfileStartupSnapshotDecision.Disabled
    val ready = container as? ProfileContainerDecision.Ready
      ?: return denied(ProfileStartupSnapshotDenial.AUTHORITY_MISSING)
    val scope = ready.lease?.scope ?: return denied(ProfileStartupSnapshotDenial.AUTHORITY_MISSING)
    // The tenant check comes before the principal checks, so a tenant outside the cohort gets
    // Disabled even with a missing or mismatched context.
    if (!config.containsTenant(scope.tenantId)) return ProfileStartupSnapshotDecision.Disabled
    val requestContext = currentPrincipalContext
      ?: return denied(ProfileStartupSnapshotDenial.AUTHORITY_MISSING)
    if (!scope.matches(requestContext)) {
      return denied(ProfileStartupSnapshotDenial.CONTEXT_MISMATCH)
    }
    val value = evidence ?: return denied(ProfileStartupSnapshotDenial.AUTHORITY_MISSING)
    // The expected binding comes from the lease scope and the request context. The evidence must
    // match the digest format and equal this value exactly.
    val expectedBinding = scope.profileStartupBindingDigest(requestContext)
    if (!ProfileStartupOpaqueDigest.matches(value.profileBindingDigestSha256) ||
        value.profileBindingDigestSha256 != expectedBinding) {
      return denied(ProfileStartupSnapshotDenial.BINDING_MISMATCH)
    }
    if (value.sessionGeneration <= 0L || value.profileGeneration <= 0L) {
      return denied(ProfileStartupSnapshotDenial.GENERATION_INVALID)
    }
    // Namespace digests are checked against the expected binding and the evidence's own profile
    // generation.
    if (!value.namespaces.matches(expectedBinding, value.profileGeneration)) {
      return denied(ProfileStartupSnapshotDenial.NAMESPACE_INVALID)
    }
    if (value.purgeBarrierRevision <= 0L || value.recoveryBarrierRevision <= 0L) {
      return denied(ProfileStartupSnapshotDenial.BARRIER_INVALID)
    }
    val current = value.toSnapshot()
    // With no retained snapshot there is nothing to compare, so valid evidence is accepted as it
    // stands.
    val retained = previous ?: return ProfileStartupSnapshotDecision.Ready(current)
    if (retained.profileBindingDigestSha256 != expectedBinding) {
      return denied(ProfileStartupSnapshotDenial.PREVIOUS_BINDING_MISMATCH)
    }
    // No counter may go backwards. For example, a retained session 5 with evidence session 4 is
    // STALE even if every other counter grew.
    if (current.sessionGeneration < retained.sessionGeneration ||
        current.profileGeneration < retained.profileGeneration ||
        current.purgeBarrierRevision < retained.purgeBarrierRevision ||
        current.recoveryBarrierRevision < retained.recoveryBarrierRevision) {
      return denied(ProfileStartupSnapshotDenial.STALE)
    }
    // Unchanged generations are only accepted as an exact replay of the retained snapshot.
    if (current.sessionGeneration == retained.sessionGeneration &&
        current.profileGeneration == retained.profileGeneration) {
      // If the session and profile generations are unchanged but the purge barrier moved from 2 to
      // 3, the result is REPLAY_MISMATCH.
      return if (current == retained) {
        ProfileStartupSnapshotDecision.Ready(retained)
      } else {
        denied(ProfileStartupSnapshotDenial.REPLAY_MISMATCH)
      }
    }
    // At least one generation grew here and no counter fell, so the barriers may be equal or
    // higher.
    return ProfileStartupSnapshotDecision.Ready(current)
  }

  private fun ProfileStartupSnapshotEvidence.toSnapshot(): ProfileStartupSnapshot =
      ProfileStartupSnapshot(
          profileBindingDigestSha256 = profileBindingDigestSha256,
          sessionGeneration = sessionGeneration,
          profileGeneration = profileGeneration,
          namespaces = namespaces,
          purgeBarrierRevision = purgeBarrierRevision,
          recoveryBarrierRevision = recoveryBarrierRevision,
      )

  private fun denied(
    reason: ProfileStartupSnapshotDenial,
  ): ProfileStartupSnapshotDecision.Denied = ProfileStartupSnapshotDecision.Denied(reason)
}
