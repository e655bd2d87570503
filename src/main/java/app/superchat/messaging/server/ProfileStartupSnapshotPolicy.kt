/*
 * Turns startup evidence into a ProfileStartupSnapshot, checking it against a container lease and
 * the caller's principal context. project runs its checks in a fixed order, so the first failure
 * picks the result. It then compares the new snapshot with any retained one to reject rollbacks
 * and inexact replays. The binding digest and namespace handles are digests of newline-joined,
 * domain-prefixed fields, so project can recompute them and compare them with the evidence.
 */
package app.superchat.messaging.server

import app.superchat.messaging.MessagingPrincipalContextDto
import app.superchat.messaging.MessagingSpaceEdition
import app.superchat.messaging.MessagingSpaceProduct

class ProfileStartupSnapshotPolicy(
  private val config: ProfileStartupSnapshotPolicyConfig = ProfileStartupSnapshotPolicyConfig(),
) {
  /**
   * Disabled means the feature or the tenant is switched off; Denied means the inputs were
   * rejected.
   */
  fun project(
    container: ProfileContainerDecision,
    currentPrincipalContext: MessagingPrincipalContextDto?,
    evidence: ProfileStartupSnapshotEvidence?,
    previous: ProfileStartupSnapshot? = null,
  ): ProfileStartupSnapshotDecision {
    // Checked before any input, so a disabled policy returns Disabled even when every argument is
    // null.
    if (!config.enabled) return ProfileStartupSnapshotDecision.Disabled
    // A non-Ready container, or a Ready container without a lease, counts as missing authority.
    val ready = container as? ProfileContainerDecision.Ready
      ?: return denied(ProfileStartupSnapshotDenial.AUTHORITY_MISSING)
    val scope = ready.lease?.scope ?: return denied(ProfileStartupSnapshotDenial.AUTHORITY_MISSING)
    // A tenant outside the cohort gets Disabled, not Denied, before its context or evidence is
    // examined.
    if (!config.containsTenant(scope.tenantId)) return ProfileStartupSnapshotDecision.Disabled
    val requestContext = currentPrincipalContext
      ?: return denied(ProfileStartupSnapshotDenial.AUTHORITY_MISSING)
    if (!scope.matches(requestContext)) {
      return denied(ProfileStartupSnapshotDenial.CONTEXT_MISMATCH)
    }
    val value = evidence ?: return denied(ProfileStartupSnapshotDenial.AUTHORITY_MISSING)
    // Cannot throw here: the scope.matches check that profileStartupBindingDigest requires has
    // already passed.
    val expectedBinding = profileStartupBindingDigest(scope, requestContext)
    // The format check runs first, so a malformed digest is rejected whatever the expected value
    // is.
    if (!ProfileStartupOpaqueDigest.matches(value.profileBindingDigestSha256) ||
        value.profileBindingDigestSha256 != expectedBinding) {
      return denied(ProfileStartupSnapshotDenial.BINDING_MISMATCH)
    }
    if (value.sessionGeneration <= 0L || value.profileGeneration <= 0L) {
      return denied(ProfileStartupSnapshotDenial.GENERATION_INVALID)
    }
    if (!value.namespaces.matches(expectedBinding, value.profileGeneration)) {
      return denied(ProfileStartupSnapshotDenial.NAMESPACE_INVALID)
    }
    if (value.purgeBarrierRevision <= 0L || value.recoveryBarrierRevision <= 0L) {
      return denied(ProfileStartupSnapshotDenial.BARRIER_INVALID)
    }
    val current = value.toSnapshot()
    // With nothing retained, any evidence that passed the checks above is accepted as is.
    val retained = previous ?: return ProfileStartupSnapshotDecision.Ready(current)
    if (retained.profileBindingDigestSha256 != expectedBinding) {
      return denied(ProfileStartupSnapshotDenial.PREVIOUS_BINDING_MISMATCH)
    }
    // Any field moving backwards is stale, e.g. retained session 5 and current session 4, even if
    // the profile generation rose.
    if (current.sessionGeneration < retained.sessionGeneration ||
        current.profileGeneration < retained.profileGeneration ||
        current.purgeBarrierRevision < retained.purgeBarrierRevision ||
        current.recoveryBarrierRevision < retained.recoveryBarrierRevision) {
      return denied(ProfileStartupSnapshotDenial.STALE)
    }
    // Unchanged generations are only accepted as an exact replay of the retained snapshot.
    if (current.sessionGeneration == retained.sessionGeneration &&
        current.profileGeneration == retained.profileGeneration) {
      // Returns the retained instance. Example: both generations at 5 and 7, but purge barrier
      // raised from 2 to 3, gives REPLAY_MISMATCH.
      return if (current == retained) {
        ProfileStartupSnapshotDecision.Ready(retained)
      } else {
        denied(ProfileStartupSnapshotDenial.REPLAY_MISMATCH)
      }
    }
    // At least one generation advanced and none regressed, e.g. profile 7 to 8, so the new
    // snapshot replaces the retained one.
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

/**
 * Throws IllegalArgumentException if the scope doesn't match the context. Capabilities are sorted
 * before joining, so their order never changes the digest.
 */
fun profileStartupBindingDigest(
    scope: ProfileContainerScope,
    context: MessagingPrincipalContextDto,
): String {
    require(scope.matches(context)) { "profile_startup_context_mismatch" }
    val payload = listOf(
        ProfileStartupBindingDomain,
        scope.tenantId,
        context.principalId,
        context.spaceId,
        context.product.name,
        context.edition.name,
        context.deploymentId,
        context.policyRevision.toString(),
        context.membershipRevision.toString(),
        context.capabilities.sorted().joinToString(","),
    ).joinToString("\n").encodeToByteArray()
    return SafetyReportPlatformDigest.sha256(payload)
}

/**
 * Each handle digests the domain, binding, generation and label, so the four handles differ and
 * all change when the profile generation changes.
 */
fun profileStartupNamespaces(
    profileBindingDigestSha256: String,
    profileGeneration: Long,
): ProfileStartupNamespaces {
    require(profileBindingDigestSha256.matches(ProfileStartupOpaqueDigest)) { "profile_startup_binding_digest_invalid" }
    require(profileGeneration > 0L) { "profile_startup_generation_invalid" }

    fun handle(namespace: String): ProfileStartupNamespaceHandle {
        val payload = listOf(
            ProfileStartupNamespaceDomain,
            profileBindingDigestSha256,
            profileGeneration.toString(),
            namespace,
        ).joinToString("\n").encodeToByteArray()
        return ProfileStartupNamespaceHandle(SafetyReportPlatformDigest.sha256(payload))
    }

    return ProfileStartupNamespaces(
        messageCache = handle("MESSAGE_CACHE"),
        sessionVault = handle("SESSION_VAULT"),
        outbox = handle("OUTBOX"),
        drafts = handle("DRAFTS"),
    )
}

/**
 * The tenant id is not compared; more than 64 capabilities fails even when both sets are equal.
 */
internal fun ProfileContainerScope.matches(context: MessagingPrincipalContextDto): Boolean =
    principalId == context.principalId &&
        spaceId == context.spaceId &&
        deploymentId == context.deploymentId &&
        policyRevision == context.policyRevision &&
        membershipRevision == context.membershipRevision &&
        capabilities.size <= MaximumProfileStartupCapabilities &&
        capabilities == context.capabilities &&
        product.toWire() == context.product &&
        edition.toWire() == context.edition

/**
 * Exhaustive when: a new SpaceProduct or SpaceEdition value won't compile until it is mapped.
 */
private fun SpaceProduct.toWire(): MessagingSpaceProduct = when (this) {
    SpaceProduct.Personal -> MessagingSpaceProduct.PERSONAL
    SpaceProduct.Corp -> MessagingSpaceProduct.CORP
}

private fun SpaceEdition.toWire(): MessagingSpaceEdition = when (this) {
    SpaceEdition.Personal -> MessagingSpaceEdition.PERSONAL
    SpaceEdition.SharedCloud -> MessagingSpaceEdition.SHARED_CLOUD
    SpaceEdition.Dedicated -> MessagingSpaceEdition.DEDICATED
    SpaceEdition.CustomerHosted -> MessagingSpaceEdition.CUSTOMER_HOSTED
}

/**
 * Distinct domain prefixes keep binding and namespace digests apart; changing either value changes
 * every derived digest.
 */
private const val ProfileStartupBindingDomain = "superchat-profile-startup-binding-v1"
private const val ProfileStartupNamespaceDomain = "superchat-profile-startup-namespace-v1"
private const val MaximumProfileStartupTenantCohort = 128
private const val MaximumProfileStartupCapabilities = 64
/**
 * 8 to 128 characters of lowercase letters, digits, underscore or hyphen, starting with a letter
 * or digit.
 */
internal val ProfileStartupTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
internal val ProfileStartupOpaqueDigest = Regex("^[a-f0-9]{64}$")
