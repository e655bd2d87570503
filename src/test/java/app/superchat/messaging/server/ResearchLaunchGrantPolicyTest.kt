/*
 * Checks that ResearchLaunchGrantPolicy mints a launch grant only when the tenant, the
 * research.launch capability and both proofs allow it, and that the minted record can be consumed
 * only once. The class fixtures build a context and a scope that carry that capability, plus a
 * membership proof and an eligibility proof with fixed epoch-second values. The tests pass these
 * to mint and consume at chosen clock values.
 */
package app.superchat.messaging.server

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ResearchLaunchGrantPolicyTest {
    private val context = testContext.copy(capabilities = setOf("research.launch"))
    private val scope = testScope.copy(capabilities = setOf("research.launch"))
    private val policy = ResearchLaunchGrantPolicy(
        ResearchLaunchGrantPolicyConfig(
            enabled = true, tenantIds = setOf("tenant-01"), trustedOrigin = "https://perch.example",
            exactLaunchPathPrefix = "/launch/", expectedAudience = "perch-web", lifetimeSeconds = 300,
        ),
    )
    private val membership = VerifiedPerchResearchMembership(
        "tenant-01", context.principalId, "space-001", "org-00000001", "member-00000001", 1, true, 1_000, 1_200,
    )
    private val eligibility = VerifiedPerchSurveyEligibility(
        "org-00000001", "member-00000001", 1, "survey-00000001", " Habits ", 5, ResearchCardPrivacyLabel.Anonymous,
        "audience-00000001", 1, eligible = true, surveyActive = true, checkedAtEpochSeconds = 1_000, validUntilEpochSeconds = 2_000,
    )
    /**
     * Parse yields null for a fence it rejects, and the !! then throws, so every test here needs
     * this 43-character value to parse.
     */
    private val fence = ResearchLaunchSessionFence.parse("s".repeat(43))!!
    private val grantId = "g".repeat(43)
    private val requestId = "r".repeat(20)

    @Test
    fun mintedGrantIsBoundedByItsProofsAndConsumedOnce() {
        val ready = policy.mint(context, scope, membership, eligibility, grantId, fence, 2, 1_000) as ResearchLaunchMintDecision.Ready
        // The expiry is 1_200, not the mint time plus the lifetime (1_000 + 300 = 1_300), so a
        // proof bounds the grant; the membership fixture's last value is 1_200.
        assertEquals(1_200L, ready.record.expiresAtEpochSeconds)
        assertEquals("https://perch.example/launch/$grantId", ready.envelope.launchUrl)
        // The eligibility fixture's title " Habits " reaches the card with its spaces trimmed.
        assertEquals("Habits", ready.card.title)
        assertEquals(ResearchLaunchAuditAction.Issued, ready.audit.action)

        fun consume(record: ResearchLaunchGrantRecord, generation: Long = 2, now: Long = 1_100) =
            policy.consume(context, scope, record, 1, membership, eligibility, fence, generation, requestId, now)
        val applied = consume(ready.record) as ResearchLaunchTransition.Applied
        assertEquals(ResearchLaunchGrantStatus.Consumed, applied.record.status)
        assertEquals(ResearchLaunchAuditAction.Consumed, applied.audit.action)
        // Consuming the already consumed record again gives Idempotent with that record instead of
        // applying it twice.
        assertEquals(ResearchLaunchTransition.Idempotent(applied.record), consume(applied.record, now = 1_150))
        // The record was minted at generation 2, so a consume at generation 3 is refused.
        assertSame(ResearchLaunchTransition.Denied, consume(ready.record, generation = 3))
        // At 1_200, the expiry itself, the grant is no longer usable, so expiry is exclusive.
        assertSame(ResearchLaunchTransition.Denied, consume(ready.record, now = 1_200))
    }

    @Test
    fun staleProofOrMissingCapabilityIsDenied() {
        assertSame(ResearchLaunchMintDecision.Denied, policy.mint(context, scope, membership, eligibility, grantId, fence, 2, 1_301))
        // The shared testContext and testScope hold only chat.send, so minting without
        // research.launch is refused.
        assertSame(ResearchLaunchMintDecision.Denied, policy.mint(testContext, testScope, membership, eligibility, grantId, fence, 2, 1_000))
        // A policy built with no config reports Disabled rather than Denied.
        assertSame(ResearchLaunchMintDecision.Disabled, ResearchLaunchGrantPolicy().mint(context, scope, membership, eligibility, grantId, fence, 2, 1_000))
    }
}
