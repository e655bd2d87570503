/*
 * Decides whether a research launch grant may be opened, returning Trusted with the parsed URI and
 * expiry or Disabled with a reason code. androidResearchLaunch runs its checks in a fixed order
 * and stops at the first failure: policy enabled, grant present, audience match, lifetime window,
 * origin shape, prefix shape, then the grant URL's host, query, fragment and path. The private
 * helpers parse URIs without throwing and validate the origin, the prefix and encoded path
 * content.
 */
@file:JvmName("AndroidResearchLaunchKt")

package app.superchat

import java.net.URI

private val SafePathSegment = Regex("""[A-Za-z0-9_-]{1,32}""")

private val OpaqueLaunchHandle = Regex("""[A-Za-z0-9_-]{16,128}""")

private val EncodedPathControls = setOf("%2e", "%2f", "%5c", "%00", "%3f", "%23")

/**
 * Trusts a launch grant only for a short-lived https URL on the trusted host whose
 * path is the policy's prefix followed by an opaque handle.
 */
internal fun androidResearchLaunch(
    policy: AndroidResearchLaunchPolicy?,
    grant: AndroidResearchLaunchGrant?,
    nowEpochSeconds: Long,
): AndroidResearchLaunch {
    // A null policy gets the same result as a disabled one.
    if (policy == null || !policy.enabled) return AndroidResearchLaunch.Disabled("research_launch_disabled")
    if (grant == null) return AndroidResearchLaunch.Disabled("research_launch_grant_missing")
    if (policy.expectedAudience != grant.audience) return AndroidResearchLaunch.Disabled("research_launch_audience_mismatch")
    // Example: with now 1000 and a maximum of 300, only expiries 1001 through 1300 pass; a maximum
    // outside 60..300 rejects every grant.
    if (
        policy.maximumLifetimeSeconds !in 60L..300L ||
        grant.expiresAtEpochSeconds !in (nowEpochSeconds + 1L)..(
            nowEpochSeconds + policy.maximumLifetimeSeconds
        )
    ) {
        return AndroidResearchLaunch.Disabled("research_launch_expired_or_ttl_invalid")
    }
    // parseUri returns null instead of throwing, so a missing origin and a malformed one both end
    // here.
    val trustedOrigin = policy.trustedOrigin?.let(::parseUri)
        ?: return AndroidResearchLaunch.Disabled("research_launch_origin_invalid")
    if (!trustedOrigin.isExactHttpsOrigin()) {
        return AndroidResearchLaunch.Disabled("research_launch_origin_invalid")
    }
    val exactPrefix = policy.exactLaunchPathPrefix?.takeIf(::isSafeExactPathPrefix)
        ?: return AndroidResearchLaunch.Disabled("research_launch_path_policy_invalid")
    val uri = parseUri(grant.launchUrl)
        ?: return AndroidResearchLaunch.Disabled("research_launch_url_invalid")
    // Only scheme, host, user info and port are compared with the origin; the path is checked
    // below.
    if (
        !uri.isExactHttpsOriginBoundTo(trustedOrigin) ||
        uri.rawQuery != null ||
        uri.rawFragment != null
    ) {
        return AndroidResearchLaunch.Disabled("research_launch_url_invalid")
    }
    val rawPath = uri.rawPath.orEmpty()
    // A path without the prefix becomes an empty suffix, which the 16-character minimum of
    // OpaqueLaunchHandle rejects.
    val opaqueSuffix = rawPath.takeIf { it.startsWith(exactPrefix) }
        ?.removePrefix(exactPrefix)
        .orEmpty()
    // The encoded-control scan covers the whole raw path, prefix included.
    if (
        !opaqueSuffix.matches(OpaqueLaunchHandle) ||
        rawPath.containsEncodedPathControl()
    ) {
        return AndroidResearchLaunch.Disabled("research_launch_path_invalid")
    }
    return AndroidResearchLaunch.Trusted(uri, grant.expiresAtEpochSeconds)
}

private fun parseUri(value: String): URI? = runCatching { URI(value) }.getOrNull()

private fun URI.isExactHttpsOrigin(): Boolean =
    scheme.equals("https", ignoreCase = true) &&
        !host.isNullOrBlank() &&
        userInfo == null &&
        port == -1 &&
        (rawPath == null || rawPath.isEmpty() || rawPath == "/") &&
        rawQuery == null &&
        rawFragment == null

private fun URI.isExactHttpsOriginBoundTo(trusted: URI): Boolean =
    scheme.equals("https", ignoreCase = true) &&
        host.equals(trusted.host, ignoreCase = true) &&
        userInfo == null &&
        port == -1

private fun isSafeExactPathPrefix(value: String): Boolean =
    value.length in 3..80 &&
    value.startsWith('/') &&
    value.endsWith('/') &&
    !value.startsWith("//") &&
    !value.contains("//") &&
    !value.contains("..") &&
    !value.contains('\\') &&
        !value.contains('%') &&
        value
            .drop(1)
            .dropLast(1)
            .split('/')
            .all(SafePathSegment::matches)

/**
 * Lowercasing lets the lowercase set entries match hex digits written in either case.
 */
private fun String.containsEncodedPathControl(): Boolean {
    val normalized = lowercase()
    return EncodedPathControls.any(normalized::contains)
}
