package app.superchat.messaging.server

import app.superchat.messaging.MessagingPrincipalContextDto
import app.superchat.messaging.MessagingSpaceEdition
import app.superchat.messaging.MessagingSpaceProduct

fun profileStartupBindingDigest(
    scope: ProfileContainerScope,
    context: MessagingPrincipalContextDto,
): String {
    // Hashes only when the scope agrees with the context, so a digest never mixes two identities.
    // A mismatch throws.
    require(scope.matches(context)) { "profile_startup_context_mismatch" }
    // Tenant id comes from scope, the rest from context. The domain string goes first, fields are
    // newline-separated, and capabilities are sorted so set order cannot change the digest.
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

fun profileStartupNamespaces(
    profileBindingDigestSha256: String,
    profileGeneration: Long,
): ProfileStartupNamespaces {
    // The binding digest must be 64 lowercase hex characters and the generation at least 1.
    require(profileBindingDigestSha256.matches(ProfileStartupOpaqueDigest)) { "profile_startup_binding_digest_invalid" }
    require(profileGeneration > 0L) { "profile_startup_generation_invalid" }

    // Each handle hashes domain, binding digest, generation and name. Distinct names give distinct
    // handles, and bumping the generation replaces all four at once.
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
 * Every field must be equal. A scope with more than 64 capabilities never matches, so
 * profileStartupBindingDigest rejects it.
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
 * The exhaustive when stops compiling when a constant is added without a wire mapping.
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

private const val ProfileStartupBindingDomain = "superchat-profile-startup-binding-v1"
private const val ProfileStartupNamespaceDomain = "superchat-profile-startup-namespace-v1"
private const val MaximumProfileStartupTenantCohort = 128
private const val MaximumProfileStartupCapabilities = 64
/**
 * 8 to 128 characters, starting with a lowercase letter or digit, then lowercase letters, digits,
 * underscore or hyphen.
 */
internal val ProfileStartupTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
internal val ProfileStartupOpaqueDigest = Regex("^[a-f0-9]{64}$")
