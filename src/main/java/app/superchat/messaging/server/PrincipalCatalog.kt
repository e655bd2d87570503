/*
 * Defines format patterns for catalog values and compares the catalog's resolution of an
 * identity's principal with a legacy user mapping, reporting the first check that fails.
 */
package app.superchat.messaging.server

internal val TrustedIssuer = Regex("^https://[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?(?:/[A-Za-z0-9._~-]{1,128})*$")
internal val ExternalSubject = Regex("^[A-Za-z0-9][A-Za-z0-9._:@/-]{0,255}$")
/**
 * Lowercase, starts with a letter or digit, and is 8 to 128 characters long.
 */
internal val CatalogId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
internal val PrincipalId = Regex("^prn_[A-Za-z0-9_-]{22,64}$")
internal val Capability = Regex("^[a-z][a-z0-9]*(?:[._-][a-z0-9]+){1,7}$")

fun MessagingIdentity.externalIdentityReferenceOrNull(): ExternalIdentityReference? {
    val issuer = externalIdentityIssuer ?: return null
    val subject = externalIdentitySubject ?: return null
    // Any exception from the constructor's validation becomes null instead of propagating.
    return runCatching { ExternalIdentityReference(issuer, subject) }.getOrNull()
}

fun PrincipalCatalogSnapshot.compareLegacyShadow(
    identity: MessagingIdentity,
    requestedSpaceId: String,
    legacyMappings: List<LegacyPrincipalMapping>,
): PrincipalShadowOutcome {
    val reference = identity.externalIdentityReferenceOrNull() ?: return PrincipalShadowOutcome.EXTERNAL_AUTHORITY_MISSING
    val context = (resolve(reference, identity.tenantId, requestedSpaceId) as? PrincipalResolution.Resolved)?.context
        ?: return PrincipalShadowOutcome.CATALOG_DENIED
    // singleOrNull yields null for zero matches as well as several, so both cases report
    // ambiguity.
    val mapping = legacyMappings.filter { it.tenantId == identity.tenantId && it.legacyUserId == identity.userId }.singleOrNull()
        ?: return PrincipalShadowOutcome.LEGACY_MAPPING_AMBIGUOUS
    return if (mapping.principalId == context.principalId) PrincipalShadowOutcome.MATCH else PrincipalShadowOutcome.LEGACY_MAPPING_MISMATCH
}

/**
 * Strips surrounding whitespace and then every trailing slash, so "a//" becomes "a".
 */
fun normalizeIssuer(value: String): String = value.trim().trimEnd('/')
