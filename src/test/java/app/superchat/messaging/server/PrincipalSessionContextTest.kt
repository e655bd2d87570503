/*
 * Resolves a messaging identity to an internal principal through an in-memory shadow catalog, then
 * feeds that result into the startup-session provider. The catalog binds one issuer and subject
 * pair to the principal, and it maps legacy user-1 to a principal that seed can swap. The first
 * test follows the success path and checks that a changed session binding fails the startup step.
 * The second checks which denial each broken input produces.
 */
package app.superchat.messaging.server

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PrincipalSessionContextTest {
    private val principalId = testContext.principalId
    private val issuer = "https://idp.example"

    /**
     * mappedPrincipal defaults to the bound principal. Passing another id makes the legacy mapping
     * disagree with the external binding.
     */
    private fun seed(mappedPrincipal: String = principalId) = PrincipalShadowCatalogSeed(
        tenantId = "tenant-01",
        principals = listOf(InternalPrincipal("tenant-01", principalId)),
        bindings = listOf(PrincipalBinding("tenant-01", ExternalIdentityReference(issuer, "subject-1"), principalId, PrincipalBindingState.Active, 1)),
        spaces = listOf(SpaceCatalogEntry("tenant-01", "space-001", SpaceProduct.Personal, SpaceEdition.Personal, "deploy-01", 1, setOf("chat.send"))),
        memberships = listOf(SpaceMembership("tenant-01", "space-001", principalId, 1, setOf("chat.send"))),
        legacyMappings = listOf(LegacyPrincipalMapping("tenant-01", "user-1", mappedPrincipal)),
        expectedPersonalSpacesByLegacyUser = mapOf("user-1" to "space-001"),
    )

    /**
     * Tenant, legacy user, issuer, subject and session binding. The issuer and subject match the
     * Active binding in the seed.
     */
    private val identity = MessagingIdentity("tenant-01", "user-1", issuer, "subject-1", "session-1")

    private fun provider(seed: PrincipalShadowCatalogSeed = seed()) = PrincipalSessionContextProvider(
        PrincipalSessionContextProviderConfig(enabled = true, tenantIds = setOf("tenant-01")),
        InMemoryPrincipalShadowStore(listOf(seed)),
    )

    @Test
    fun boundIdentityResolvesToItsPrincipalAndThenToAStartupSnapshot() = runBlocking {
        val ready = provider().resolve(identity) as PrincipalSessionContextProviderDecision.Ready
        assertEquals(principalId, ready.context.principalId)
        // The resolved authority must equal the shared testContext, so the seed must keep matching
        // the values that fixture holds.
        assertEquals(testContext, ready.authority)

        // The stub port echoes back the requested digests with stateVersion 3, so a Ready snapshot
        // can only carry that version.
        val startup = ProfileStartupSessionProvider(
            ProfileStartupSessionProviderConfig(enabled = true, tenantIds = setOf("tenant-01")),
            object : ProfileStartupStatePort {
                override suspend fun readExact(request: ProfileStartupStateReadRequest) = ProfileStartupStoredState(
                    request.profileBindingDigestSha256, request.sessionBindingDigestSha256, 1, 1, 1, 1, stateVersion = 3,
                )
            },
        )
        val snapshot = startup.resolve(identity, ready) as ProfileStartupSessionProviderDecision.Ready
        assertEquals(3L, snapshot.snapshot.stateVersion)
        // The same Ready context used with a different session binding is refused as
        // CONTEXT_INVALID.
        assertEquals(
            ProfileStartupSessionProviderDecision.Denied(ProfileStartupSessionProviderDenial.CONTEXT_INVALID),
            startup.resolve(identity.copy(authenticationSessionBinding = "session-2"), ready),
        )
    }

    @Test
    fun missingAuthorityOrMismatchedLegacyMappingIsDenied() = runBlocking {
        // With no external subject, the principal binding cannot be looked up at all.
        assertEquals(
            PrincipalSessionContextProviderDecision.Denied(PrincipalSessionContextProviderDenial.EXTERNAL_AUTHORITY_MISSING),
            provider().resolve(identity.copy(externalIdentitySubject = null)),
        )
        // The legacy mapping points user-1 at a different principal from the external binding, and
        // that disagreement is PROJECTION_DENIED.
        assertEquals(
            PrincipalSessionContextProviderDecision.Denied(PrincipalSessionContextProviderDenial.PROJECTION_DENIED),
            provider(seed(mappedPrincipal = "prn_" + "q".repeat(22))).resolve(identity),
        )
        // user-2 has no legacy mapping in the seed, and the provider reports that as
        // STORE_UNAVAILABLE.
        assertEquals(
            PrincipalSessionContextProviderDecision.Denied(PrincipalSessionContextProviderDenial.STORE_UNAVAILABLE),
            provider().resolve(identity.copy(userId = "user-2")),
        )
    }
}
