/*
 * Shared id patterns and the authority check that ProfilePushRoutingPolicy applies before acting
 * on any route.
 */
@file:JvmName("ProfilePushRoutingPolicyKt")

package app.superchat.messaging.server

/**
 * Lowercase letter or digit first, then 7 to 127 lowercase letters, digits, underscores or
 * hyphens: 8 to 128 characters.
 */
internal val ProfilePushCatalogId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")

internal val ProfilePushOpaqueId = Regex("^[A-Za-z0-9_-]{43}$")

internal val ProfilePushEventId = Regex("^[A-Za-z0-9_-]{20,256}$")

/**
 * Every field must be equal. The context's capabilities are sorted and deduplicated into a set
 * before being compared with the scope's.
 */
internal fun ProfileContainerScope.matchesAuthority(context: PrincipalAccessContext): Boolean =
  tenantId == context.tenantId &&
    principalId == context.principalId &&
    spaceId == context.spaceId &&
    product == context.product &&
    edition == context.edition &&
    deploymentId == context.deploymentId &&
    policyRevision == context.policyRevision &&
    membershipRevision == context.membershipRevision &&
    capabilities == context.capabilities.sorted().toSet()
