/*
 * Shared checks and limits for inventory authority. These include regexes for bucket names and for
 * 64-character lowercase hex digests, default and ceiling constants for freshness, pages,
 * observations, bytes and scan duration, a check for path prefixes, and a field-by-field scope
 * comparison.
 */
@file:JvmName("ObjectInventoryAuthorityPolicyKt")

package app.superchat.messaging.server

internal val ProviderBucketName = Regex("^[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]$")

internal val ProviderDigest = Regex("^[a-f0-9]{64}$")

private const val DefaultInventoryFreshnessSeconds = 900L

private const val DefaultMaximumInventoryPages = 10_000

private const val DefaultMaximumInventoryObservations = 1_000_000

/**
 * Ten times 2^40 bytes.
 */
private const val DefaultMaximumInventoryBytes = 10L shl 40

private const val DefaultInventoryScanDurationSeconds = 3_600L

private const val MaximumInventoryFreshnessSeconds = 24L * 60L * 60L

private const val MaximumInventoryPages = 100_000

private const val MaximumInventoryObservations = 10_000_000

/**
 * 2^50 bytes.
 */
private const val MaximumInventoryBytes = 1L shl 50

private const val MaximumInventoryScanDurationSeconds = 24L * 60L * 60L

/**
 * Accepts a relative prefix of 2 to 512 characters that ends in a slash. For example, "a/b/"
 * splits to "a", "b" and a trailing empty piece, which is dropped, so it passes. Inputs like
 * "/a/", "a//" and "a/../" fail.
 */
internal fun String.isExactInventoryPrefix(): Boolean {
    if (length !in 2..512 ||
        first() == '/' ||
        last() != '/' ||
        contains("//") ||
        contains('\\') ||
        any(Char::isISOControl)
    ) {
        return false
    }
    return split('/').dropLast(1).all { segment ->
        segment.isNotEmpty() && segment != "." && segment != ".."
    }
}

/**
 * Compares exactly these nine fields with equals, so two scopes match only when tenant, space,
 * product, edition, deployment, pool, resource and both revisions all agree.
 */
internal fun UsageScopeAuthority.sameInventoryScopeAs(other: UsageScopeAuthority) =
    tenantId == other.tenantId &&
        spaceId == other.spaceId &&
        product == other.product &&
        edition == other.edition &&
        deploymentId == other.deploymentId &&
        poolId == other.poolId &&
        resource == other.resource &&
        policyRevision == other.policyRevision &&
        topologyRevision == other.topologyRevision
