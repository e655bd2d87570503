/*
 * Shared checks for the recovery policy: identifier format regexes, freshness tests for a verified
 * authority and session, matching a manifest against the fence head, per-item exclusion rules, and
 * matching a scope against the caller context. Each function is a predicate or classifier over its
 * receiver and arguments and keeps no state.
 */
@file:JvmName("PersonalBackupRecoveryPolicyKt")

package app.superchat.messaging.server

/**
 * Five minutes: a check timestamp older than now minus 300 seconds counts as stale.
 */
private const val PersonalBackupAuthorityFreshnessSeconds: Long = 5 * 60
private const val PersonalBackupMaximumCiphertextBytes: Long = 128 * 1024 * 1024
private val PersonalBackupAllowedClasses = setOf(
    PersonalBackupDataClass.PersonalContent,
    PersonalBackupDataClass.PersonalE2eeVault,
    PersonalBackupDataClass.PersonalSettings,
    PersonalBackupDataClass.PersonalDrafts,
    PersonalBackupDataClass.PersonalMedia,
)
/**
 * 8 to 128 characters in all, beginning with a lowercase letter or a digit.
 */
internal val PersonalBackupCatalogId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
/**
 * Exactly 43 characters drawn from letters, digits, underscore and hyphen.
 */
internal val PersonalBackupOpaqueId = Regex("^[A-Za-z0-9_-]{43}$")
internal val PersonalBackupItemId = Regex("^[A-Za-z0-9_-]{16,128}$")
internal val PersonalBackupRequestId = Regex("^[A-Za-z0-9_-]{20,128}$")
internal val PersonalBackupCiphertext = Regex("^[A-Za-z0-9_-]{43,4096}$")

internal fun PersonalBackupManifest.isAcceptedHead(fence: PersonalBackupRestoreFence): Boolean =
    sequence == fence.latestSequence && manifestDigest == fence.latestManifestDigest

/**
 * Example with now at 1000: checkedAt must lie in 700..1000 and validUntil must exceed 1000. maxOf
 * keeps the lower bound at 0 when now is small.
 */
internal fun VerifiedPersonalRecoveryAuthority.isCurrent(nowEpochSeconds: Long): Boolean =
    phoneBindingActive &&
        checkedAtEpochSeconds <= nowEpochSeconds &&
        validUntilEpochSeconds > nowEpochSeconds &&
        checkedAtEpochSeconds >= maxOf(0, nowEpochSeconds - PersonalBackupAuthorityFreshnessSeconds)

/**
 * Uses the same time window as isCurrent, and the session must also carry exactly the fence and
 * generation that the authority targets.
 */
internal fun VerifiedPersonalRecoverySession.isCurrentFor(
    authority: VerifiedPersonalRecoveryAuthority,
    nowEpochSeconds: Long,
): Boolean = active &&
    sessionFence == authority.targetSessionFence &&
    sessionGeneration == authority.targetSessionGeneration &&
    checkedAtEpochSeconds <= nowEpochSeconds &&
    validUntilEpochSeconds > nowEpochSeconds &&
    checkedAtEpochSeconds >= maxOf(0, nowEpochSeconds - PersonalBackupAuthorityFreshnessSeconds)

/**
 * The first matching rule wins, so a deleted item in the wrong scope reports WrongScope. Any
 * non-null expiredAtEpochSeconds counts as expired, and an expiresAt equal to now already counts.
 */
internal fun PersonalBackupCandidate.exclusion(
    expectedScope: ProfileContainerScope,
    nowEpochSeconds: Long,
): PersonalBackupExclusionReason? =
    when {
        scope != expectedScope -> PersonalBackupExclusionReason.WrongScope
        dataClass !in PersonalBackupAllowedClasses -> PersonalBackupExclusionReason.CorporateOrOperational
        expiredAtEpochSeconds != null || (expiresAtEpochSeconds != null && expiresAtEpochSeconds <= nowEpochSeconds) ->
            PersonalBackupExclusionReason.Expired
        deleted -> PersonalBackupExclusionReason.Deleted
        else -> null
    }

internal val PersonalBackupV060Classes = setOf(
    PersonalBackupDataClass.PersonalContent,
    PersonalBackupDataClass.PersonalE2eeVault,
    PersonalBackupDataClass.PersonalMedia,
)

internal fun ProfileContainerScope.isPersonal(): Boolean =
    product == SpaceProduct.Personal && edition == SpaceEdition.Personal

/**
 * Every field must be equal; the context capabilities are converted to a sorted set before the
 * comparison.
 */
internal fun ProfileContainerScope.matchesPersonalBackupAuthority(context: PrincipalAccessContext): Boolean =
    tenantId == context.tenantId &&
        principalId == context.principalId &&
        spaceId == context.spaceId &&
        product == context.product &&
        edition == context.edition &&
        deploymentId == context.deploymentId &&
        policyRevision == context.policyRevision &&
        membershipRevision == context.membershipRevision &&
        capabilities == context.capabilities.toSortedSet()
