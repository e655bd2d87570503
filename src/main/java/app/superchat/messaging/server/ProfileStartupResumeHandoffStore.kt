/*
 * Declares the suspendable store contract for resume handoffs (offer, consume and revoke), each
 * pairing one request class with its result type, plus internal helpers for implementations. The
 * helpers derive a four-part ScopeKey, check id formats and positive counters, turn an offer back
 * into evidence, and compare two evidence records field by field.
 */
package app.superchat.messaging.server

public interface ProfileStartupResumeHandoffStore {
    public suspend fun offer(
        request: ProfileStartupResumeHandoffOfferRequest,
    ): ProfileStartupResumeHandoffOfferResult

    public suspend fun consume(
        request: ProfileStartupResumeHandoffConsumeRequest,
    ): ProfileStartupResumeHandoffConsumeResult

    public suspend fun revoke(
        request: ProfileStartupResumeHandoffRevokeRequest,
    ): ProfileStartupResumeHandoffRevokeResult
}

/**
 * Every scopeKey overload reads tenant, principal, space and deployment in this order, so evidence
 * and each request type for one authority yield keys with equal fields.
 */
internal fun ProfileStartupStateResumeEvidence.scopeKey(): ScopeKey =
    ScopeKey(tenantId, principalId, spaceId, deploymentId)

internal fun ProfileStartupResumeHandoffOfferRequest.scopeKey(): ScopeKey =
    ScopeKey(tenantId, principalId, spaceId, deploymentId)

internal fun ProfileStartupResumeHandoffConsumeRequest.scopeKey(): ScopeKey =
    ScopeKey(tenantId, principalId, spaceId, deploymentId)

internal fun ProfileStartupResumeHandoffRevokeRequest.scopeKey(): ScopeKey =
    ScopeKey(tenantId, principalId, spaceId, deploymentId)

/**
 * The consume and revoke checks differ only in which session digest they test. A digest in
 * uppercase hex fails, since the pattern allows only 0-9 and a-f.
 */
internal fun ProfileStartupResumeHandoffConsumeRequest.isValid(): Boolean =
    tenantId.matches(ProfileStartupResumeHandoffAuthorityId) &&
        principalId.matches(ProfileStartupResumeHandoffPrincipalId) &&
        spaceId.matches(ProfileStartupResumeHandoffAuthorityId) &&
        deploymentId.matches(ProfileStartupResumeHandoffAuthorityId) &&
        currentSessionBindingDigestSha256.matches(ProfileStartupResumeHandoffSha256)

internal fun ProfileStartupResumeHandoffRevokeRequest.isValid(): Boolean =
    tenantId.matches(ProfileStartupResumeHandoffAuthorityId) &&
        principalId.matches(ProfileStartupResumeHandoffPrincipalId) &&
        spaceId.matches(ProfileStartupResumeHandoffAuthorityId) &&
        deploymentId.matches(ProfileStartupResumeHandoffAuthorityId) &&
        issuingSessionBindingDigestSha256.matches(ProfileStartupResumeHandoffSha256)

/**
 * This check also tests the profile digest and needs every counter to be at least 1, so
 * stateVersion = 0 makes the request invalid. ttlSeconds is not tested here.
 */
internal fun ProfileStartupResumeHandoffOfferRequest.isValid(): Boolean =
    tenantId.matches(ProfileStartupResumeHandoffAuthorityId) &&
        principalId.matches(ProfileStartupResumeHandoffPrincipalId) &&
        spaceId.matches(ProfileStartupResumeHandoffAuthorityId) &&
        deploymentId.matches(ProfileStartupResumeHandoffAuthorityId) &&
        profileBindingDigestSha256.matches(ProfileStartupResumeHandoffSha256) &&
        issuingSessionBindingDigestSha256.matches(ProfileStartupResumeHandoffSha256) &&
        sessionGeneration > 0 &&
        profileGeneration > 0 &&
        purgeBarrierRevision > 0 &&
        recoveryBarrierRevision > 0 &&
        stateVersion > 0

/**
 * Undoes fromExactEvidence by mapping the issuing digest back to sessionBindingDigestSha256 and
 * dropping ttlSeconds. The result therefore matches the original evidence under sameExactState.
 */
internal fun ProfileStartupResumeHandoffOfferRequest.toEvidence(): ProfileStartupStateResumeEvidence =
    ProfileStartupStateResumeEvidence(
        tenantId = tenantId,
        principalId = principalId,
        spaceId = spaceId,
        deploymentId = deploymentId,
        profileBindingDigestSha256 = profileBindingDigestSha256,
        sessionBindingDigestSha256 = issuingSessionBindingDigestSha256,
        sessionGeneration = sessionGeneration,
        profileGeneration = profileGeneration,
        purgeBarrierRevision = purgeBarrierRevision,
        recoveryBarrierRevision = recoveryBarrierRevision,
        stateVersion = stateVersion
    )

/**
 * Compares all eleven fields explicitly, so the result does not depend on how the evidence type
 * defines equals.
 */
internal fun ProfileStartupStateResumeEvidence.sameExactState(other: ProfileStartupStateResumeEvidence): Boolean =
    tenantId == other.tenantId &&
        principalId == other.principalId &&
        spaceId == other.spaceId &&
        deploymentId == other.deploymentId &&
        profileBindingDigestSha256 == other.profileBindingDigestSha256 &&
        sessionBindingDigestSha256 == other.sessionBindingDigestSha256 &&
        sessionGeneration == other.sessionGeneration &&
        profileGeneration == other.profileGeneration &&
        purgeBarrierRevision == other.purgeBarrierRevision &&
        recoveryBarrierRevision == other.recoveryBarrierRevision &&
        stateVersion == other.stateVersion

/**
 * Matches 8 to 128 lowercase characters starting with a letter or digit: tenant01 matches, while
 * tenant1 is one character short. This pattern is internal, unlike the two below.
 */
internal val ProfileStartupResumeHandoffAuthorityId: Regex = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")

/**
 * Matches prn_ plus 22 to 64 letters, digits, underscores or hyphens, which is 26 to 68 characters
 * in all.
 */
private val ProfileStartupResumeHandoffPrincipalId: Regex = Regex("^prn_[A-Za-z0-9_-]{22,64}$")

/**
 * Matches exactly 64 lowercase hex characters, the hex length of a SHA-256 digest.
 */
private val ProfileStartupResumeHandoffSha256: Regex = Regex("^[a-f0-9]{64}$")

private const val MaximumProfileStartupResumeHandoffTenantCohort: Int = 128

private const val MaximumProfileStartupResumeHandoffRecords: Int = 10_000

private const val MaximumProfileStartupResumeHandoffTtlSeconds: Long = 300

// Returns null when the sum would exceed Long.MAX_VALUE.
internal fun Long.addExactOrNull(other: Long): Long? =
    if (this > Long.MAX_VALUE - other) null else this + other
