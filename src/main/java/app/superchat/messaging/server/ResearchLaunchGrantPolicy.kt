/*
 * Decides whether a research launch grant may be minted, consumed or revoked, and returns the new
 * record and audit event instead of storing anything. Each entry point first asks enabledFor
 * whether the feature applies, then checks the scope against the principal before applying its own
 * rules. mint builds an Issued record, card and envelope from freshly checked facts. consume and
 * revoke take a stored record plus the revision the caller last read, and return a copy whose
 * revision is raised by one.
 */
package app.superchat.messaging.server

import kotlin.math.max

/** Pure, storage-neutral Perch launch-authority transition decisions. */
class ResearchLaunchGrantPolicy(
    private val config: ResearchLaunchGrantPolicyConfig = ResearchLaunchGrantPolicyConfig(),
) {
    /**
     * Any failed check gives Denied. serverGeneratedGrantId becomes both the record key and the
     * last segment of the launch URL.
     */
    fun mint(
        context: PrincipalAccessContext?,
        scope: ProfileContainerScope?,
        membership: VerifiedPerchResearchMembership,
        eligibility: VerifiedPerchSurveyEligibility,
        serverGeneratedGrantId: String,
        sessionFence: ResearchLaunchSessionFence,
        sessionGeneration: Long,
        nowEpochSeconds: Long,
    ): ResearchLaunchMintDecision {
        // A config that is turned off or a tenant that is not listed gives Disabled, while a
        // missing context gives Denied.
        when (
            enabledFor(context)
        ) {
            null -> return ResearchLaunchMintDecision.Disabled
            false -> return ResearchLaunchMintDecision.Denied
            true -> Unit
        }
        // enabledFor returns true only for a non-null context, so this elvis only narrows the
        // type.
        val principal = context ?: return ResearchLaunchMintDecision.Denied
        val active = scope ?: return ResearchLaunchMintDecision.Denied
        // Membership and eligibility checks must be at most 300 seconds old.
        if (!active.matchesResearchAuthority(principal) ||
            config.requiredCapability !in principal.capabilities ||
            !membership.matches(principal) ||
            !eligibility.matches(membership) ||
            !ResearchLaunchOpaqueId.matches(serverGeneratedGrantId) ||
            sessionGeneration <= 0L ||
            nowEpochSeconds < 0L ||
            membership.checkedAtEpochSeconds > nowEpochSeconds ||
            membership.validUntilEpochSeconds <= nowEpochSeconds ||
            eligibility.checkedAtEpochSeconds > nowEpochSeconds ||
            eligibility.validUntilEpochSeconds <= nowEpochSeconds ||
            membership.checkedAtEpochSeconds < max(0L, nowEpochSeconds - ResearchLaunchFactFreshnessSeconds) ||
            eligibility.checkedAtEpochSeconds < max(0L, nowEpochSeconds - ResearchLaunchFactFreshnessSeconds) ||
            nowEpochSeconds > Long.MAX_VALUE - config.lifetimeSeconds
        ) return ResearchLaunchMintDecision.Denied

        // Take now 1000, a lifetime of 600, membership valid until 1200 and eligibility valid
        // until 1500: the grant expires at 1200.
        val expiresAt = minOf(
            nowEpochSeconds + config.lifetimeSeconds,
            membership.validUntilEpochSeconds,
            eligibility.validUntilEpochSeconds,
        )
        // Both validity ends already exceed now, so this denies only when lifetimeSeconds is zero
        // or negative.
        if (expiresAt <= nowEpochSeconds) return ResearchLaunchMintDecision.Denied

        // Eligibility matching has already limited the trimmed title to 1 to 160 characters with
        // no control characters.
        val card = BoundedResearchCard(
            surveyId = eligibility.surveyId,
            title = eligibility.title.trim(),
            estimatedMinutes = eligibility.estimatedMinutes,
            privacyLabel = eligibility.privacyLabel,
        )
        // Pinning the membership and audience revisions and the session fence lets consume reject
        // a grant whose facts or session have changed.
        val record = ResearchLaunchGrantRecord(
            grantId = serverGeneratedGrantId,
            scope = active,
            organizationId = membership.organizationId,
            membershipId = membership.membershipId,
            membershipRevision = membership.membershipRevision,
            surveyId = eligibility.surveyId,
            audienceDecisionId = eligibility.audienceDecisionId,
            audienceRevision = eligibility.audienceRevision,
            sessionFence = sessionFence,
            sessionGeneration = sessionGeneration,
            issuedAtEpochSeconds = nowEpochSeconds,
            expiresAtEpochSeconds = expiresAt,
        )
        // requireNotNull throws IllegalArgumentException when any of these config values is unset.
        // The 43-character URL-safe grant id appends as a single path segment.
        val envelope = ResearchLaunchEnvelope(
            launchUrl = requireNotNull(config.trustedOrigin) +
                requireNotNull(config.exactLaunchPathPrefix) +
                serverGeneratedGrantId,
            audience = requireNotNull(config.expectedAudience),
            expiresAtEpochSeconds = expiresAt,
        )
        return ResearchLaunchMintDecision.Ready(card, record, envelope, record.audit(ResearchLaunchAuditAction.Issued, nowEpochSeconds))
    }

    /**
     * Requires the scope, session fence and generation recorded at mint, and rechecks the current
     * facts against the stored revisions.
     */
    fun consume(
        context: PrincipalAccessContext?,
        scope: ProfileContainerScope?,
        record: ResearchLaunchGrantRecord,
        expectedRevision: Long,
        currentMembership: VerifiedPerchResearchMembership,
        currentEligibility: VerifiedPerchSurveyEligibility,
        sessionFence: ResearchLaunchSessionFence,
        sessionGeneration: Long,
        consumeRequestId: String,
        nowEpochSeconds: Long,
    ): ResearchLaunchTransition {
        when (
            enabledFor(context)
        ) {
            null -> return ResearchLaunchTransition.Disabled
            false -> return ResearchLaunchTransition.Denied
            true -> Unit
        }
        val principal = context ?: return ResearchLaunchTransition.Denied
        val active = scope ?: return ResearchLaunchTransition.Denied
        if (!active.matchesResearchAuthority(principal) ||
            record.scope != active ||
            !record.matches(currentMembership, currentEligibility) ||
            !currentMembership.matches(principal) ||
            sessionFence != record.sessionFence ||
            sessionGeneration != record.sessionGeneration
        ) return ResearchLaunchTransition.Denied

        // A retry with the same valid request id on a grant that is already consumed returns the
        // unchanged record. This check runs before the revision and expiry checks, so a replay
        // still succeeds after expiry.
        if (
            record.status == ResearchLaunchGrantStatus.Consumed &&
            record.consumeRequestId == consumeRequestId &&
            ResearchLaunchRequestId.matches(consumeRequestId)
        ) return ResearchLaunchTransition.Idempotent(record)

        // expectedRevision acts as a compare-and-set token, so a stale caller is Denied. The grant
        // is usable from issuedAt up to, but not including, expiresAt.
        if (
            record.status != ResearchLaunchGrantStatus.Issued ||
            record.revision != expectedRevision ||
            nowEpochSeconds >= record.expiresAtEpochSeconds ||
            nowEpochSeconds < record.issuedAtEpochSeconds ||
            currentMembership.validUntilEpochSeconds <= nowEpochSeconds ||
            currentEligibility.validUntilEpochSeconds <= nowEpochSeconds ||
            currentMembership.checkedAtEpochSeconds < max(0L, nowEpochSeconds - ResearchLaunchFactFreshnessSeconds) ||
            currentEligibility.checkedAtEpochSeconds < max(0L, nowEpochSeconds - ResearchLaunchFactFreshnessSeconds) ||
            !ResearchLaunchRequestId.matches(consumeRequestId)
        ) return ResearchLaunchTransition.Denied

        val applied = record.copy(
            revision = record.revision + 1,
            status = ResearchLaunchGrantStatus.Consumed,
            consumeRequestId = consumeRequestId,
        )
        return ResearchLaunchTransition.Applied(
            applied,
            applied.audit(ResearchLaunchAuditAction.Consumed, nowEpochSeconds),
        )
    }

    /**
     * Needs only a matching scope, Issued status and the current revision. It checks no session,
     * facts or expiry, so an issued grant that has passed its expiry can still be revoked.
     */
    fun revoke(
        context: PrincipalAccessContext?,
        scope: ProfileContainerScope?,
        record: ResearchLaunchGrantRecord,
        expectedRevision: Long,
        nowEpochSeconds: Long,
    ): ResearchLaunchTransition {
        when (
            enabledFor(context)
        ) {
            null -> return ResearchLaunchTransition.Disabled
            false -> return ResearchLaunchTransition.Denied
            true -> Unit
        }
        val principal = context ?: return ResearchLaunchTransition.Denied
        val active = scope ?: return ResearchLaunchTransition.Denied
        if (!active.matchesResearchAuthority(principal) ||
            record.scope != active ||
            record.status != ResearchLaunchGrantStatus.Issued ||
            record.revision != expectedRevision ||
            nowEpochSeconds < record.issuedAtEpochSeconds
        ) return ResearchLaunchTransition.Denied

        val applied = record.copy(
            revision = record.revision + 1,
            status = ResearchLaunchGrantStatus.Revoked,
        )
        return ResearchLaunchTransition.Applied(
            applied,
            applied.audit(ResearchLaunchAuditAction.Revoked, nowEpochSeconds),
        )
    }

    /**
     * null means the feature does not apply, false means there is no caller, and true lets the
     * checks continue.
     */
    private fun enabledFor(context: PrincipalAccessContext?): Boolean? = when {
        !config.enabled -> null
        context == null -> false
        context.tenantId !in config.tenantIds -> null
        else -> true
    }
}

private val ResearchLaunchFactFreshnessSeconds = 300L
internal val ResearchLaunchCatalogId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
internal val ResearchLaunchCapability = Regex("^[a-z][a-z0-9]*(?:[._-][a-z0-9]+){1,7}$")
/**
 * Accepts only https with a lowercase host of 1 to 253 characters that ends in a letter or digit,
 * with no port or path.
 */
private val ResearchLaunchHttpsOrigin = Regex("^https://[a-z0-9](?:[a-z0-9.-]{0,251}[a-z0-9])?$")
/**
 * One to four segments of 1 to 32 characters, with a slash at both ends so the grant id can follow
 * directly.
 */
internal val ResearchLaunchPathPrefix = Regex("^/(?:[A-Za-z0-9_-]{1,32}/){1,4}$")
internal val ResearchLaunchAudience = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{2,127}$")
private val ResearchLaunchExternalId = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,127}$")
internal val ResearchLaunchOpaqueId = Regex("^[A-Za-z0-9_-]{43}$")
internal val ResearchLaunchRequestId = Regex("^[A-Za-z0-9_-]{20,128}$")

/**
 * Ties the membership to the caller's tenant, principal and space, and needs a positive revision
 * and a validity window that ends after the check.
 */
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

/**
 * Eligibility must name the same membership revision, so any membership change makes older
 * eligibility facts stale.
 */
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

/**
 * Any change to the membership or audience revision since mint makes this false, which denies
 * consume.
 */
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

/**
 * The context's capabilities are sorted and turned into a set, so order and duplicates do not
 * matter.
 */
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

/**
 * Callers pass the record after the transition, so the event carries the new revision.
 */
internal fun ResearchLaunchGrantRecord.audit(
    action: ResearchLaunchAuditAction,
    now: Long,
): ResearchLaunchAuditEvent = ResearchLaunchAuditEvent(grantId, action, revision, now)

/**
 * The regex allows consecutive dots inside the host, so the extra check rejects empty labels.
 */
internal fun String.isExactResearchHttpsOrigin(): Boolean =
    matches(ResearchLaunchHttpsOrigin) && !contains("..")
