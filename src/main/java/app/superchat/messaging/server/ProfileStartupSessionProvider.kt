/*
 * Decides whether a messaging identity may resume its profile startup state, and returns a wire
 * snapshot plus resume evidence or a typed denial. Before the store is touched, resolve checks the
 * tenant gate and the principal's tenant and session binding, then opens a profile container
 * lease. It then computes a profile binding digest and reads the exact stored state under a
 * timeout. It rechecks the stored digests and version before handing the evidence to the snapshot
 * policy. Any failing step returns at once, so later steps never run on unverified input.
 */
package app.superchat.messaging.server

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import app.superchat.messaging.MessagingProfileStartupNamespacesDto
import app.superchat.messaging.MessagingProfileStartupSnapshotDto

class ProfileStartupSessionProvider(
    config: ProfileStartupSessionProviderConfig = ProfileStartupSessionProviderConfig(),
    private val store: ProfileStartupStatePort
) {
    private val enabled = config.enabled

    /**
     * Held as a set, so duplicate tenant ids in the config collapse and membership checks are
     * lookups.
     */
    private val tenantCohort = config.tenantCohort.toSet()

    /**
     * Bounds only the store read in resolve; no other step has a time limit.
     */
    private val operationTimeoutMillis = config.operationTimeoutMillis

    /**
     * Both policies get the same enabled flag and cohort as the provider, so their gates match the
     * check at the top of resolve.
     */
    private val containerPolicy = ProfileContainerPolicy(
        ProfileContainerPolicyConfig(
            enabled = enabled,
            tenantIds = tenantCohort
        )
    )

    private val snapshotPolicy = ProfileStartupSnapshotPolicy(
        ProfileStartupSnapshotPolicyConfig(
            enabled = enabled,
            tenantIds = tenantCohort
        )
    )

    suspend fun resolve(
        identity: MessagingIdentity,
        principal: PrincipalSessionContextProviderDecision.Ready?
    ): ProfileStartupSessionProviderDecision {
        // A disabled provider or a tenant outside the cohort yields Disabled rather than a denial,
        // even when the principal is null.
        if (!enabled || identity.tenantId !in tenantCohort) {
            return ProfileStartupSessionProviderDecision.Disabled
        }
        if (principal == null) {
            return denied(ProfileStartupSessionProviderDenial.CONTEXT_INVALID)
        }
        // A principal from another tenant is rejected before any digest is computed, and a null
        // digest for the identity is also treated as invalid context.
        val sessionBindingDigestSha256 = if (principal.authority.tenantId != identity.tenantId) {
            return denied(ProfileStartupSessionProviderDenial.CONTEXT_INVALID)
        } else {
            profileStartupSessionBindingDigest(identity)
                ?: return denied(ProfileStartupSessionProviderDenial.CONTEXT_INVALID)
        }
        // The principal must carry the same session digest that this identity produces, which ties
        // the ready principal to this session.
        if (principal.sessionBindingDigestSha256 != sessionBindingDigestSha256) {
            return denied(ProfileStartupSessionProviderDenial.CONTEXT_INVALID)
        }
        val context = principal.context
        val containerDecision = containerPolicy.open(principal.authority)
        val containerReady = containerDecision as? ProfileContainerDecision.Ready
            ?: return denied(ProfileStartupSessionProviderDenial.CONTEXT_INVALID)
        // A Ready container decision without a lease, or a lease without a scope, still denies.
        val scope = containerReady.lease?.scope
            ?: return denied(ProfileStartupSessionProviderDenial.CONTEXT_INVALID)
        // Any exception while deriving the profile digest becomes CONTEXT_INVALID instead of
        // escaping.
        val profileBindingDigestSha256 = runCatching {
            profileStartupBindingDigest(scope, context)
        }.getOrElse {
            return denied(ProfileStartupSessionProviderDenial.CONTEXT_INVALID)
        }
        val readRequest = ProfileStartupStateReadRequest(
            tenantId = scope.tenantId,
            principalId = scope.principalId,
            spaceId = scope.spaceId,
            deploymentId = scope.deploymentId,
            profileBindingDigestSha256 = profileBindingDigestSha256,
            sessionBindingDigestSha256 = sessionBindingDigestSha256
        )
        val loaded = try {
            withTimeoutOrNull(operationTimeoutMillis) { StoreLoadResult(store.readExact(readRequest)) }
                ?: return denied(ProfileStartupSessionProviderDenial.OPERATION_TIMED_OUT)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return denied(ProfileStartupSessionProviderDenial.STORE_UNAVAILABLE)
        }
        val stored = loaded.value
            ?: return denied(ProfileStartupSessionProviderDenial.STORE_MISSING)
        // The stored row must echo both digests from the request and carry a positive version, so
        // a stateVersion of 0 is denied.
        if (
            stored.profileBindingDigestSha256 != profileBindingDigestSha256 ||
            stored.sessionBindingDigestSha256 != sessionBindingDigestSha256 ||
            stored.stateVersion <= 0
        ) {
            return denied(ProfileStartupSessionProviderDenial.POLICY_DENIED)
        }
        val evidence = runCatching {
            ProfileStartupSnapshotEvidence(
                profileBindingDigestSha256 = stored.profileBindingDigestSha256,
                sessionGeneration = stored.sessionGeneration,
                profileGeneration = stored.profileGeneration,
                namespaces = profileStartupNamespaces(
                    profileBindingDigestSha256 = profileBindingDigestSha256,
                    profileGeneration = stored.profileGeneration
                ),
                purgeBarrierRevision = stored.purgeBarrierRevision,
                recoveryBarrierRevision = stored.recoveryBarrierRevision
            )
        }.getOrElse {
            return denied(ProfileStartupSessionProviderDenial.POLICY_DENIED)
        }
        // A Disabled answer from the snapshot policy passes through as Disabled, and any denial
        // from it is reported as POLICY_DENIED.
        return when (val snapshot = snapshotPolicy.project(containerDecision, context, evidence)) {
            ProfileStartupSnapshotDecision.Disabled -> ProfileStartupSessionProviderDecision.Disabled
            is ProfileStartupSnapshotDecision.Denied ->
                denied(ProfileStartupSessionProviderDenial.POLICY_DENIED)
            is ProfileStartupSnapshotDecision.Ready ->
                ProfileStartupSessionProviderDecision.Ready(
                    snapshot = snapshot.snapshot.toWire(stored.stateVersion),
                    resumeEvidence = ProfileStartupStateResumeEvidence.fromExactStoredState(
                        request = readRequest,
                        state = stored
                    )
                )
        }
    }

    private fun denied(
        reason: ProfileStartupSessionProviderDenial
    ): ProfileStartupSessionProviderDecision.Denied =
        ProfileStartupSessionProviderDecision.Denied(reason)

    /**
     * The wrapper lets a null from withTimeoutOrNull mean timeout. A null inside it means the
     * store had no matching state, which gives STORE_MISSING.
     */
    private data class StoreLoadResult(
        val value: ProfileStartupStoredState?
    )
}

internal const val MaximumProfileStartupProviderTenantCohort = 128
internal val ProfileStartupProviderTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")

/**
 * Flattens each namespace to its digest string and appends the given stateVersion.
 */
internal fun ProfileStartupSnapshot.toWire(stateVersion: Long): MessagingProfileStartupSnapshotDto =
    MessagingProfileStartupSnapshotDto(
        profileBindingDigestSha256 = profileBindingDigestSha256,
        sessionGeneration = sessionGeneration,
        profileGeneration = profileGeneration,
        namespaces = MessagingProfileStartupNamespacesDto(
            messageCache = namespaces.messageCache.digestSha256,
            sessionVault = namespaces.sessionVault.digestSha256,
            outbox = namespaces.outbox.digestSha256,
            drafts = namespaces.drafts.digestSha256,
        ),
        purgeBarrierRevision = purgeBarrierRevision,
        recoveryBarrierRevision = recoveryBarrierRevision,
        stateVersion = stateVersion,
    )
