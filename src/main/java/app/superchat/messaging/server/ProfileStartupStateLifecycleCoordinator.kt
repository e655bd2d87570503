/*
 * Drives one stored profile startup record per scope through bootstrap, startup, logout and
 * resume, ending each call as Ready, Conflict, Denied or Disabled. Every public operation goes
 * through execute, which gates on the enabled flag and tenant cohort, resolves a
 * LifecycleAuthority from the principal and container policy, and runs the operation under the
 * configured timeout. Operations read the record through the reader port, check it against the
 * authority and an expected stateVersion, derive new counters, and pass them to writeState.
 * writeState writes by compare-and-set and checks the version the writer reports. Counters advance
 * through nextGeneration, so reaching Long.MAX_VALUE ends in STATE_INVALID.
 */
package app.superchat.messaging.server

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

private const val MaximumProfileStartupLifecycleTenantCohort = 128
/**
 * Tenant ids are 8 to 128 characters: a lowercase letter or digit, then 7 to 127 lowercase
 * letters, digits, underscores or hyphens.
 */
internal val ProfileStartupLifecycleTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
/**
 * Matches a digest written as exactly 64 lowercase hex characters.
 */
internal val ProfileStartupLifecycleSha256 = Regex("^[a-f0-9]{64}$")

internal class ProfileStartupStateLifecycleCoordinator(
    config: ProfileStartupStateLifecycleConfig = ProfileStartupStateLifecycleConfig(),
    private val reader: ProfileStartupStatePort,
    private val writer: ProfileStartupStateWritePort
) {
    // Settings are read once at construction, so the gate in execute and advance always uses these
    // values.
    private val enabled: Boolean = config.enabled
    private val tenantCohort: Set<String> = config.tenantCohort.toSet()
    private val operationTimeoutMillis: Long = config.operationTimeoutMillis
    // The container policy is built from the same flag and cohort; resolveAuthority takes the
    // lease scope that keys every read and write from it.
    private val containerPolicy =
        ProfileContainerPolicy(
            ProfileContainerPolicyConfig(
                enabled = enabled,
                tenantIds = tenantCohort
            )
        )

    // Creates the record when none exists: InitialState is written with a null expected version,
    // which writeState treats as a create that must come back as version 1. The digests in
    // InitialState are never stored, because writeState takes both digests from the authority. An
    // existing record that matches the authority is returned with changed = false, and one that
    // fails isExactFor is denied as STATE_INVALID.
    suspend fun bootstrap(
        identity: MessagingIdentity,
        principal: PrincipalSessionContextProviderDecision.Ready
    ): ProfileStartupStateLifecycleDecision = execute(identity, principal) { authority ->
        val state = reader.readExact(authority.readRequest)
        when {
            state == null -> writeState(
                authority = authority,
                expectedStateVersion = null,
                target = InitialState
            )

            !state.isExactFor(authority) -> denied(ProfileStartupStateLifecycleDenial.STATE_INVALID)

            else -> ProfileStartupStateLifecycleDecision.Ready(
                state = state,
                changed = false
            )
        }
    }

    // Starts a new session on the existing record: sessionGeneration and recoveryBarrierRevision
    // each rise by one and the profile generation and purge barrier stay, so session 4 and
    // recovery 2 become 5 and 3. Digests don't change, because advance only proceeds when the
    // record already matches the authority's digests.
    suspend fun startup(
        identity: MessagingIdentity,
        principal: PrincipalSessionContextProviderDecision.Ready,
        expectedStateVersion: Long
    ): ProfileStartupStateLifecycleDecision = advance(identity, principal, expectedStateVersion) { current ->
        current.copyState(
            sessionGeneration = nextGeneration(current.sessionGeneration),
            recoveryBarrierRevision = nextGeneration(current.recoveryBarrierRevision)
        )
    }

    // Raises sessionGeneration, profileGeneration and purgeBarrierRevision by one and leaves
    // recoveryBarrierRevision as is; the checks and compare-and-set path are the same as for
    // startup.
    suspend fun logout(
        identity: MessagingIdentity,
        principal: PrincipalSessionContextProviderDecision.Ready,
        expectedStateVersion: Long
    ): ProfileStartupStateLifecycleDecision = advance(identity, principal, expectedStateVersion) { current ->
        current.copyState(
            sessionGeneration = nextGeneration(current.sessionGeneration),
            profileGeneration = nextGeneration(current.profileGeneration),
            purgeBarrierRevision = nextGeneration(current.purgeBarrierRevision)
        )
    }

    // Moves a record from an earlier session to the caller's current session, using evidence
    // captured from that record. After the first gate, the stored row is looked up by the
    // evidence's own digests, not the authority's.
    suspend fun resume(
        identity: MessagingIdentity,
        principal: PrincipalSessionContextProviderDecision.Ready,
        previous: ProfileStartupStateResumeEvidence
    ): ProfileStartupStateLifecycleDecision = execute(identity, principal) { authority ->
        when {
            // Resume requires a new session: evidence whose session digest equals the current one
            // is rejected. The evidence is checked against the stored record below; the
            // compare-and-set on its stateVersion still rejects a write that lands in between.
            !previous.isWellFormed() ||
                !previous.isExactFor(authority) ||
                previous.sessionBindingDigestSha256 == authority.sessionBindingDigestSha256 ->
                denied(ProfileStartupStateLifecycleDenial.STATE_INVALID)

            else -> {
                // The lookup keys on the authority's tenant, principal, space and deployment but
                // on the evidence's two digests; no row gives STATE_MISSING.
                val stored = reader.readExact(
                    ProfileStartupStateReadRequest(
                        tenantId = authority.readRequest.tenantId,
                        principalId = authority.readRequest.principalId,
                        spaceId = authority.readRequest.spaceId,
                        deploymentId = authority.readRequest.deploymentId,
                        profileBindingDigestSha256 = previous.profileBindingDigestSha256,
                        sessionBindingDigestSha256 = previous.sessionBindingDigestSha256
                    )
                ) ?: return@execute denied(ProfileStartupStateLifecycleDenial.STATE_MISSING)
                // A different stateVersion means the row has been written since the evidence was
                // taken, which is reported as Conflict rather than a denial.
                if (stored.stateVersion != previous.stateVersion) {
                    return@execute ProfileStartupStateLifecycleDecision.Conflict
                }
                // With the versions equal, any other field that differs means the evidence doesn't
                // describe this row, so the result is STATE_INVALID.
                if (stored.profileBindingDigestSha256 != previous.profileBindingDigestSha256 ||
                    stored.sessionBindingDigestSha256 != previous.sessionBindingDigestSha256 ||
                    stored.sessionGeneration != previous.sessionGeneration ||
                    stored.profileGeneration != previous.profileGeneration ||
                    stored.purgeBarrierRevision != previous.purgeBarrierRevision ||
                    stored.recoveryBarrierRevision != previous.recoveryBarrierRevision
                ) {
                    return@execute denied(ProfileStartupStateLifecycleDenial.STATE_INVALID)
                }
                // A changed profile binding also advances the profile generation and purge barrier.
                val profileEvidenceMatches =
                    previous.profileBindingDigestSha256 == authority.profileBindingDigestSha256
                // Example: evidence with session 3, profile 2, purge 2, recovery 5, version 7 and
                // an unchanged profile digest yields session 4, profile 2, purge 2, recovery 6; a
                // changed profile digest would make profile and purge 3. This stateVersion is not
                // sent to the writer, and writeState expects the port to report 8.
                val nextState = try {
                    ProfileStartupStoredState(
                        profileBindingDigestSha256 = authority.profileBindingDigestSha256,
                        sessionBindingDigestSha256 = authority.sessionBindingDigestSha256,
                        sessionGeneration = nextGeneration(previous.sessionGeneration),
                        profileGeneration = if (profileEvidenceMatches) {
                            previous.profileGeneration
                        } else {
                            nextGeneration(previous.profileGeneration)
                        },
                        purgeBarrierRevision = if (profileEvidenceMatches) {
                            previous.purgeBarrierRevision
                        } else {
                            nextGeneration(previous.purgeBarrierRevision)
                        },
                        recoveryBarrierRevision = nextGeneration(previous.recoveryBarrierRevision),
                        stateVersion = previous.stateVersion
                    )
                } catch (_: Throwable) {
                    // nextGeneration throws at Long.MAX_VALUE; catching it here makes that
                    // overflow STATE_INVALID instead of letting execute report it as
                    // PORT_UNAVAILABLE.
                    return@execute denied(ProfileStartupStateLifecycleDenial.STATE_INVALID)
                }
                // The compare-and-set guard is the evidence's version, which the check above has
                // just matched against the stored row.
                writeState(authority, previous.stateVersion, nextState)
            }
        }
    }

    // Shared path for startup and logout. It rejects a non-positive expected version before any
    // authority work and reads the record for the current authority. It applies next only when the
    // record matches the authority and its stateVersion equals the expected one; a version
    // mismatch is Conflict, not a denial.
    private suspend fun advance(
        identity: MessagingIdentity,
        principal: PrincipalSessionContextProviderDecision.Ready,
        expectedStateVersion: Long,
        next: (ProfileStartupStoredState) -> ProfileStartupStoredState
    ): ProfileStartupStateLifecycleDecision {
        // execute runs the same gate again; checking here first makes a disabled tenant get
        // Disabled even when expectedStateVersion is invalid.
        if (!enabled || identity.tenantId !in tenantCohort) {
            return ProfileStartupStateLifecycleDecision.Disabled
        }
        if (expectedStateVersion <= 0L) {
            return denied(ProfileStartupStateLifecycleDenial.STATE_INVALID)
        }
        return execute(identity, principal) { authority ->
            val current = reader.readExact(authority.readRequest)
            when {
                current == null -> denied(ProfileStartupStateLifecycleDenial.STATE_MISSING)
                !current.isExactFor(authority) -> denied(ProfileStartupStateLifecycleDenial.STATE_INVALID)
                current.stateVersion != expectedStateVersion -> ProfileStartupStateLifecycleDecision.Conflict
                else -> {
                    // next can throw from nextGeneration on overflow; catching it here keeps that
                    // case STATE_INVALID instead of PORT_UNAVAILABLE.
                    val target = try {
                        next(current)
                    } catch (_: Throwable) {
                        return@execute denied(ProfileStartupStateLifecycleDenial.STATE_INVALID)
                    }
                    // current.stateVersion equals expectedStateVersion at this point, so the guard
                    // is the version the caller expected.
                    writeState(authority, current.stateVersion, target)
                }
            }
        }
    }

    // Runs operation only when the coordinator is enabled, the tenant is in the cohort and the
    // principal resolves to an authority. Otherwise it returns Disabled or AUTHORITY_INVALID
    // without touching either port.
    private suspend fun execute(
        identity: MessagingIdentity,
        principal: PrincipalSessionContextProviderDecision.Ready,
        operation: suspend (LifecycleAuthority) -> ProfileStartupStateLifecycleDecision
    ): ProfileStartupStateLifecycleDecision {
        if (!enabled || identity.tenantId !in tenantCohort) {
            return ProfileStartupStateLifecycleDecision.Disabled
        }
        val authority = resolveAuthority(identity, principal)
            ?: return denied(ProfileStartupStateLifecycleDenial.AUTHORITY_INVALID)
        return try {
            // withTimeoutOrNull gives null here only on timeout, since operation never returns
            // null; one timeout covers the reads and the write together.
            withTimeoutOrNull(operationTimeoutMillis) { operation(authority) }
                ?: denied(ProfileStartupStateLifecycleDenial.OPERATION_TIMED_OUT)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any other Exception from a port or helper becomes PORT_UNAVAILABLE; a Throwable that
            // isn't an Exception is not caught.
            denied(ProfileStartupStateLifecycleDenial.PORT_UNAVAILABLE)
        }
    }

    // Returns null, which execute reports as AUTHORITY_INVALID, unless four checks pass. The
    // principal's tenant must equal the identity's, the session digest recomputed from the
    // identity must equal the principal's, the container policy must open a Ready lease, and the
    // profile binding digest must compute without throwing. The read request is keyed by the lease
    // scope, not by the identity.
    private fun resolveAuthority(
        identity: MessagingIdentity,
        principal: PrincipalSessionContextProviderDecision.Ready?
    ): LifecycleAuthority? {
        if (principal == null ||
            principal.authority.tenantId != identity.tenantId ||
            profileStartupSessionBindingDigest(identity) != principal.sessionBindingDigestSha256
        ) {
            return null
        }
        val scope = when (val decision = containerPolicy.open(principal.authority)) {
            is ProfileContainerDecision.Ready -> decision.lease.scope
            else -> return null
        }
        val profileBindingDigest = try {
            profileStartupBindingDigest(scope, principal.context)
        } catch (_: Throwable) {
            return null
        }
        // The principal's session digest may be null; the elvis on that field then returns null
        // before any request exists.
        val readRequest = ProfileStartupStateReadRequest(
            tenantId = scope.tenantId,
            principalId = scope.principalId,
            spaceId = scope.spaceId,
            deploymentId = scope.deploymentId,
            profileBindingDigestSha256 = profileBindingDigest,
            sessionBindingDigestSha256 = principal.sessionBindingDigestSha256 ?: return null
        )
        // Both digests are kept beside the read request so that writeState and the isExactFor
        // checks compare against the values the read used.
        return LifecycleAuthority(
            readRequest = readRequest,
            profileBindingDigestSha256 = profileBindingDigest,
            sessionBindingDigestSha256 = readRequest.sessionBindingDigestSha256
        )
    }

    // Builds the stored state from the authority's digests and the target's counters, then asks
    // the writer to compare-and-set against expectedStateVersion, where null means a create.
    // target.stateVersion is not part of the request; the resulting version comes from the writer.
    private suspend fun writeState(
        authority: LifecycleAuthority,
        expectedStateVersion: Long?,
        target: ProfileStartupStoredState
    ): ProfileStartupStateLifecycleDecision {
        val read = authority.readRequest
        val state = ProfileStartupStoredState(
            profileBindingDigestSha256 = authority.profileBindingDigestSha256,
            sessionBindingDigestSha256 = authority.sessionBindingDigestSha256,
            sessionGeneration = target.sessionGeneration,
            profileGeneration = target.profileGeneration,
            purgeBarrierRevision = target.purgeBarrierRevision,
            recoveryBarrierRevision = target.recoveryBarrierRevision,
            stateVersion = target.stateVersion
        )
        val request = ProfileStartupStateWriteRequest(
            tenantId = read.tenantId,
            principalId = read.principalId,
            spaceId = read.spaceId,
            deploymentId = read.deploymentId,
            profileBindingDigestSha256 = authority.profileBindingDigestSha256,
            sessionBindingDigestSha256 = authority.sessionBindingDigestSha256,
            expectedStateVersion = expectedStateVersion,
            sessionGeneration = state.sessionGeneration,
            profileGeneration = state.profileGeneration,
            purgeBarrierRevision = state.purgeBarrierRevision,
            recoveryBarrierRevision = state.recoveryBarrierRevision
        )
        return when (val result = writer.compareAndSet(request)) {
            ProfileStartupStateWriteResult.Conflict -> ProfileStartupStateLifecycleDecision.Conflict
            is ProfileStartupStateWriteResult.Applied -> {
                // An Applied write must report exactly the next version: 1 for a create, otherwise
                // expected + 1, so expected 7 must come back as 8; anything else is STATE_INVALID.
                // At Long.MAX_VALUE no next version exists, so that case is denied too.
                val expectedVersion = if (expectedStateVersion == null) {
                    1L
                } else if (expectedStateVersion == Long.MAX_VALUE) {
                    return denied(ProfileStartupStateLifecycleDenial.STATE_INVALID)
                } else {
                    expectedStateVersion + 1L
                }
                if (result.stateVersion != expectedVersion) {
                    denied(ProfileStartupStateLifecycleDenial.STATE_INVALID)
                } else {
                    // Ready carries the written counters with the writer's version and changed =
                    // true.
                    ProfileStartupStateLifecycleDecision.Ready(
                        state = state.copyState(stateVersion = result.stateVersion),
                        changed = true
                    )
                }
            }
            // A writer that reports Disabled gives PORT_DISABLED, distinct from the coordinator's
            // own Disabled decision.
            ProfileStartupStateWriteResult.Disabled -> denied(ProfileStartupStateLifecycleDenial.PORT_DISABLED)
        }
    }

    // Evidence is well formed when both digests are 64 lowercase hex characters and every counter,
    // stateVersion included, is at least 1.
    private fun ProfileStartupStateResumeEvidence.isWellFormed(): Boolean =
        profileBindingDigestSha256.matches(ProfileStartupLifecycleSha256) &&
            sessionBindingDigestSha256.matches(ProfileStartupLifecycleSha256) &&
            sessionGeneration > 0L &&
            profileGeneration > 0L &&
            purgeBarrierRevision > 0L &&
            recoveryBarrierRevision > 0L &&
            stateVersion > 0L

    // Checks scope only: the four ids must equal the authority's, and resume compares the digests
    // separately.
    private fun ProfileStartupStateResumeEvidence.isExactFor(authority: LifecycleAuthority): Boolean =
        tenantId == authority.readRequest.tenantId &&
            principalId == authority.readRequest.principalId &&
            spaceId == authority.readRequest.spaceId &&
            deploymentId == authority.readRequest.deploymentId

    // A stored record fits the authority when its digests equal the authority's and it passes the
    // same shape rules as well-formed evidence; bootstrap and advance deny any record that
    // doesn't.
    private fun ProfileStartupStoredState.isExactFor(authority: LifecycleAuthority): Boolean =
        profileBindingDigestSha256 == authority.profileBindingDigestSha256 &&
            sessionBindingDigestSha256 == authority.sessionBindingDigestSha256 &&
            profileBindingDigestSha256.matches(ProfileStartupLifecycleSha256) &&
            sessionBindingDigestSha256.matches(ProfileStartupLifecycleSha256) &&
            sessionGeneration > 0L &&
            profileGeneration > 0L &&
            purgeBarrierRevision > 0L &&
            recoveryBarrierRevision > 0L &&
            stateVersion > 0L

    // Builds a new record that changes only the named counters; both digests always carry over.
    private fun ProfileStartupStoredState.copyState(
        sessionGeneration: Long = this.sessionGeneration,
        profileGeneration: Long = this.profileGeneration,
        purgeBarrierRevision: Long = this.purgeBarrierRevision,
        recoveryBarrierRevision: Long = this.recoveryBarrierRevision,
        stateVersion: Long = this.stateVersion
    ): ProfileStartupStoredState = ProfileStartupStoredState(
        profileBindingDigestSha256 = profileBindingDigestSha256,
        sessionBindingDigestSha256 = sessionBindingDigestSha256,
        sessionGeneration = sessionGeneration,
        profileGeneration = profileGeneration,
        purgeBarrierRevision = purgeBarrierRevision,
        recoveryBarrierRevision = recoveryBarrierRevision,
        stateVersion = stateVersion
    )

    // Throws ArithmeticException at Long.MAX_VALUE rather than wrapping to a negative value; every
    // caller turns that into STATE_INVALID.
    private fun nextGeneration(value: Long): Long {
        if (value == Long.MAX_VALUE) {
            throw ArithmeticException("profile_startup_lifecycle_overflow")
        }
        return value + 1L
    }

    private fun denied(
        reason: ProfileStartupStateLifecycleDenial
    ): ProfileStartupStateLifecycleDecision.Denied =
        ProfileStartupStateLifecycleDecision.Denied(reason)

    // Produced only by resolveAuthority, where both digests are set equal to the ones in
    // readRequest.
    private class LifecycleAuthority(
        val readRequest: ProfileStartupStateReadRequest,
        val profileBindingDigestSha256: String,
        val sessionBindingDigestSha256: String
    )

    private companion object {
        // Starting counters for a new record are all 1, which the positivity checks in isExactFor
        // accept.
        val InitialState =
            ProfileStartupStoredState(
                profileBindingDigestSha256 = "0".repeat(64),
                sessionBindingDigestSha256 = "0".repeat(64),
                sessionGeneration = 1L,
                profileGeneration = 1L,
                purgeBarrierRevision = 1L,
                recoveryBarrierRevision = 1L,
                stateVersion = 1L
            )
    }
}
