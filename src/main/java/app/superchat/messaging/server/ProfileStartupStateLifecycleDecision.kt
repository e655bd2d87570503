/*
 * Outcome of each coordinator call: Ready carries the record and whether it was written, Conflict
 * a version mismatch, Denied a reason, Disabled a gated tenant.
 */
package app.superchat.messaging.server

sealed interface ProfileStartupStateLifecycleDecision {
    class Ready(
        val state: ProfileStartupStoredState,
        val changed: Boolean,
    ) : ProfileStartupStateLifecycleDecision {
        override fun toString(): String = "ProfileStartupStateLifecycleDecision.Ready(REDACTED)"
    }

    data object Conflict : ProfileStartupStateLifecycleDecision
    data class Denied(val reason: ProfileStartupStateLifecycleDenial) : ProfileStartupStateLifecycleDecision
    data object Disabled : ProfileStartupStateLifecycleDecision
}
