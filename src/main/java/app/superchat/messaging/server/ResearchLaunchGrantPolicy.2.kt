package app.superchat.messaging.server

private val ResearchLaunchFactFreshnessSeconds = 300L
internal val ResearchLaunchCatalogId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
internal val ResearchLaunchCapability = Regex("^[a-z][a-z0-9]*(?:[._-][a-z0-9]+){1,7}$")
/**
 * Host only: lowercase, no port, path or trailing slash, at most 253 characters after the scheme.
 */
private val ResearchLaunchHttpsOrigin = Regex("^https://[a-z0-9](?:[a-z0-9.-]{0,251}[a-z0-9])?$")
internal val ResearchLaunchPathPrefix = Regex("^/(?:[A-Za-z0-9_-]{1,32}/){1,4}$")
internal val ResearchLaunchAudience = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{2,127}$")
private val ResearchLaunchExternalId = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,127}$")
internal val ResearchLaunchOpaqueId = Regex("^[A-Za-z0-9_-]{43}$")
internal val ResearchLaunchRequestId = Regex("^[A-Za-z0-9_-]{20,128}$")

private fun VerifiedPerchResearchMembership.matches(
    context: PrincipalAccessContext,
): Boolean =
    active &&
        tenantId == context.tenantId &&
        principalId == context.principalId &&
        spaceId == context.spaceId &&
        organizationId.matches(ResearchLaunchExternalId) &&
        membershipId.matches(ResearchLaunchExternalId) &&
        membershipRevision > 0 &&
        validUntilEpochSeconds > checkedAtEpochSeconds

private fun VerifiedPerchSurveyEligibility.matches(
    membership: VerifiedPerchResearchMembership,
): Boolean =
    eligible &&
        surveyActive &&
        organizationId == membership.organizationId &&
        membershipId == membership.membershipId &&
        membershipRevision == membership.membershipRevision &&
        surveyId.matches(ResearchLaunchExternalId) &&
        title.trim().length in 1..160 &&
        title.none(Char::isISOControl) &&
        estimatedMinutes in 1..240 &&
        audienceDecisionId.matches(ResearchLaunchExternalId) &&
        audienceRevision > 0 &&
        checkedAtEpochSeconds >= 0 &&
        validUntilEpochSeconds > checkedAtEpochSeconds

internal fun ResearchLaunchGrantRecord.matches(
    membership: VerifiedPerchResearchMembership,
    eligibility: VerifiedPerchSurveyEligibility,
): Boolean = organizationId == membership.organizationId &&
    membershipId == membership.membershipId &&
    membershipRevision == membership.membershipRevision &&
    surveyId == eligibility.surveyId &&
    audienceDecisionId == eligibility.audienceDecisionId &&
    audienceRevision == eligibility.audienceRevision &&
    eligibility.matches(membership)

internal fun ProfileContainerScope.matchesResearchAuthority(
    context: PrincipalAccessContext,
): Boolean =
    tenantId == context.tenantId &&
        principalId == context.principalId &&
        spaceId == context.spaceId &&
        product == context.product &&
        edition == context.edition &&
        deploymentId == context.deploymentId &&
        policyRevision == context.policyRevision &&
        membershipRevision == context.membershipRevision &&
        capabilities == context.capabilities.sorted().toSet()

internal fun ResearchLaunchGrantRecord.audit(
    action: ResearchLaunchAuditAction,
    now: Long,
): ResearchLaunchAuditEvent = ResearchLaunchAuditEvent(grantId, action, revision, now)

internal fun String.isExactResearchHttpsOrigin(): Boolean =
    matches(ResearchLaunchHttpsOrigin) && !contains("..")
