/*
 * Lists what ProfilePushCoordinator can tell a platform adapter to do: persist a route, open a
 * profile or tear down with ordered steps, or stop as disabled or denied.
 */
package app.superchat

import app.superchat.messaging.server.ProfilePushOpenPlan
import app.superchat.messaging.server.ProfilePushRoute
import app.superchat.messaging.server.ProfilePushTeardownPlan

internal sealed interface ProfilePushAdapterCommand {
    data class PersistExactRoute(val route: ProfilePushRoute) : ProfilePushAdapterCommand
    data class OpenExactProfile(
        val plan: ProfilePushOpenPlan,
        val orderedSteps: List<ProfilePushOpenStep>
    ) : ProfilePushAdapterCommand
    data class TeardownAtomically(
        val plan: ProfilePushTeardownPlan,
        val orderedSteps: List<ProfilePushTeardownStep>
    ) : ProfilePushAdapterCommand
    /**
     * Disabled and Denied carry no data, so each is a singleton.
     */
    data object Disabled : ProfilePushAdapterCommand
    data object Denied : ProfilePushAdapterCommand
}
