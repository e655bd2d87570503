/*
 * Shared server fixtures: a tenant-01 principal that holds only chat.send, and the scope that
 * ProfileContainerPolicy opens for it, which tests copy with other capabilities.
 */
package app.superchat.messaging.server

/** A personal-space principal of tenant "tenant-01" and the container scope opened for it. */
internal val testContext = PrincipalAccessContext(
    tenantId = "tenant-01", spaceId = "space-001", principalId = "prn_" + "p".repeat(22),
    product = SpaceProduct.Personal, edition = SpaceEdition.Personal, deploymentId = "deploy-01",
    policyRevision = 1, membershipRevision = 1, capabilities = setOf("chat.send"),
)

/**
 * The policy is enabled for tenant-01; any decision other than Ready makes this cast throw when
 * the value is first read.
 */
internal val testScope = (ProfileContainerPolicy(ProfileContainerPolicyConfig(true, setOf("tenant-01"))).open(testContext)
    as ProfileContainerDecision.Ready).lease.scope
