/*
 * Checks three security rules: a conversation enters end-to-end encryption only by prepare and
 * then activate with the same id, and never returns to standard. Compliance readiness requires
 * every requirement of the regulatory scope and never succeeds for an unassessed scope. Key
 * protection picks platform hardware first and throws rather than fall back to software, unless
 * the policy allows it.
 */
package app.superchat.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SecurityPoliciesTest {
    @Test
    fun e2eeIsEnteredOnlyThroughPrepareAndActivateAndNeverLeft() {
        val prepared = ConversationSecurityTransitions.prepare(ConversationSecurityState(), "act-1")
        // Activating with an id other than the one given to prepare throws, so a stale or foreign
        // activation cannot switch the mode.
        assertThrows(UnsafeSecurityTransition::class.java) {
            ConversationSecurityTransitions.activate(prepared, "act-2")
        }
        val active = ConversationSecurityTransitions.activate(prepared, "act-1")
        assertEquals(ConversationSecurityMode.END_TO_END_ENCRYPTED, active.mode)
        // The first activation sets the epoch to 1.
        assertEquals(1L, active.activationEpoch)
        assertThrows(UnsafeSecurityTransition::class.java) {
            // Once active, requiring STANDARD throws: the conversation has no path back out of
            // encryption.
            ConversationSecurityTransitions.requireMode(active, ConversationSecurityMode.STANDARD)
        }
        assertThrows(UnsafeSecurityTransition::class.java) {
            ConversationSecurityTransitions.requireMode(ConversationSecurityState(), ConversationSecurityMode.END_TO_END_ENCRYPTED)
        }
        // Aborting a prepared transition with its own id returns the default state.
        assertEquals(
            ConversationSecurityState(),
            ConversationSecurityTransitions.abort(ConversationSecurityTransitions.prepare(ConversationSecurityState(), "a"), "a"),
        )
    }

    @Test
    fun complianceScopesAreCumulativeAndUnassessedNeverReady() {
        val messenger = ComplianceProfiles.assess(
            ComplianceMode.PUBLIC_RF_READY,
            ComplianceCapabilities(RfRegulatoryScope.INSTANT_MESSAGING_SERVICE),
        )
        // The instant-messaging scope with no capabilities lists 18 missing requirements.
        assertEquals(18, messenger.missing.size)
        val everything = RfComplianceRequirement.entries.toSet()
        assertTrue(ComplianceProfiles.assess(ComplianceMode.PUBLIC_RF_READY, ComplianceCapabilities(RfRegulatoryScope.INSTANT_MESSAGING_SERVICE, everything)).ready)
        val unassessed = ComplianceCapabilities(RfRegulatoryScope.UNASSESSED, everything)
        // Even with every requirement met and in the private mode, an unassessed scope still lacks
        // legal classification approval.
        assertEquals(setOf(RfComplianceRequirement.LEGAL_CLASSIFICATION_APPROVED), ComplianceProfiles.assess(ComplianceMode.PRIVATE_CLOSED, unassessed).missing)
        val error = assertThrows(ComplianceProfileNotReady::class.java) {
            ComplianceProfiles.activate(ComplianceMode.PRIVATE_CLOSED, unassessed)
        }
        // The thrown error carries the readiness result, which reports not ready.
        assertFalse(error.readiness.ready)
    }

    @Test
    fun keyProtectionPrefersHardwareAndFailsRatherThanDowngrade() {
        val plan = KeyProtectionPlanner.plan(KeyProtectionCapabilities(platformHardwareAvailable = true, userSecretAvailable = true))
        // With both available, hardware is primary and the user secret is added, and the plan is
        // not degraded.
        assertEquals(KeyProtectionPlan(KeyProtectionBackend.PLATFORM_HARDWARE, setOf(KeyProtectionBackend.USER_SECRET), degraded = false), plan)
        val none = KeyProtectionCapabilities(platformHardwareAvailable = false, userSecretAvailable = false)
        assertThrows(KeyProtectionUnavailable::class.java) {
            KeyProtectionPlanner.plan(none, KeyProtectionPolicy(requirePlatformHardware = true))
        }
        // The default policy also throws when nothing is available, so a software fallback needs
        // explicit opt-in.
        assertThrows(KeyProtectionUnavailable::class.java) { KeyProtectionPlanner.plan(none) }
        // With the fallback allowed, the plan succeeds but is marked degraded.
        assertTrue(KeyProtectionPlanner.plan(none, KeyProtectionPolicy(allowDegradedSoftwareFallback = true)).degraded)
    }
}
