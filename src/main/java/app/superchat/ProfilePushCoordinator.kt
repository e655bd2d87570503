/*
 * Translates server decisions about profile push registration, opening and teardown into
 * ProfilePushAdapterCommand values. Each entry point first checks the config flag, then passes
 * Disabled and Denied straight through and validates the ready case before issuing a command; a
 * ready decision that fails validation becomes Denied. The class holds no mutable state, so the
 * three calls may come in any order.
 */
package app.superchat

import app.superchat.messaging.server.ProfilePushOpenDecision
import app.superchat.messaging.server.ProfilePushRegistrationDecision
import app.superchat.messaging.server.ProfilePushRouteState
import app.superchat.messaging.server.ProfilePushTeardownDecision
import app.superchat.messaging.server.ProfilePushTeardownPlan

internal class ProfilePushCoordinator(
    private val config: ProfilePushCoordinatorConfig = ProfilePushCoordinatorConfig()
) {
    fun registration(decision: ProfilePushRegistrationDecision): ProfilePushAdapterCommand {
        // The config switch overrides any server decision, even a Ready one.
        if (!config.enabled) return ProfilePushAdapterCommand.Disabled
        return when (decision) {
            ProfilePushRegistrationDecision.Disabled -> ProfilePushAdapterCommand.Disabled
            ProfilePushRegistrationDecision.Denied -> ProfilePushAdapterCommand.Denied
            is ProfilePushRegistrationDecision.Ready ->
                if (decision.route.state == ProfilePushRouteState.Enabled && decision.route.generation > 0) {
                    ProfilePushAdapterCommand.PersistExactRoute(decision.route)
                } else {
                    ProfilePushAdapterCommand.Denied
                }
        }
    }

    fun open(decision: ProfilePushOpenDecision): ProfilePushAdapterCommand {
        if (!config.enabled) return ProfilePushAdapterCommand.Disabled
        return when (decision) {
            ProfilePushOpenDecision.Disabled -> ProfilePushAdapterCommand.Disabled
            ProfilePushOpenDecision.Denied -> ProfilePushAdapterCommand.Denied
            is ProfilePushOpenDecision.Ready -> {
                val plan = decision.plan
                // Activation, when the plan asks for it, comes before resolving the event;
                // otherwise the list holds only ResolveAuthenticatedEvent.
                val ordered = buildList {
                    if (plan.activateExactProfile) add(ProfilePushOpenStep.ActivateExactProfile)
                    add(ProfilePushOpenStep.ResolveAuthenticatedEvent)
                }
                ProfilePushAdapterCommand.OpenExactProfile(plan, ordered)
            }
        }
    }

    fun teardown(decision: ProfilePushTeardownDecision): ProfilePushAdapterCommand {
        if (!config.enabled) return ProfilePushAdapterCommand.Disabled
        return when (decision) {
            ProfilePushTeardownDecision.Disabled -> ProfilePushAdapterCommand.Disabled
            ProfilePushTeardownDecision.Denied -> ProfilePushAdapterCommand.Denied
            is ProfilePushTeardownDecision.Required ->
                if (decision.plan.isCompleteAtomicFence()) {
                    ProfilePushAdapterCommand.TeardownAtomically(decision.plan, RequiredTeardownOrder)
                } else {
                    ProfilePushAdapterCommand.Denied
                }
        }
    }

    /**
     * The upper bound keeps expectedGeneration + 1 from overflowing; for example, expected 7 needs
     * next 8, and all three cleanup flags must also be set.
     */
    private fun ProfilePushTeardownPlan.isCompleteAtomicFence(): Boolean =
        expectedGeneration > 0 &&
            expectedGeneration < Long.MAX_VALUE &&
            nextGeneration == expectedGeneration + 1 &&
            disableRoute &&
            purgePendingEvents &&
            cancelNotifications

    private companion object {
        /**
         * Fixed order for every teardown: the route is disabled and the generation advanced before
         * pending events are purged and notifications cancelled.
         */
        val RequiredTeardownOrder = listOf(
            ProfilePushTeardownStep.DisableExactRoute,
            ProfilePushTeardownStep.AdvanceGeneration,
            ProfilePushTeardownStep.PurgePendingProfileEvents,
            ProfilePushTeardownStep.CancelProfileNotifications
        )
    }
}
