/*
 * Four enum constants whose ordinals follow declaration order, from DisableExactRoute at 0 to
 * CancelProfileNotifications at 3.
 */
package app.superchat

enum class ProfilePushTeardownStep {
    DisableExactRoute,
    AdvanceGeneration,
    PurgePendingProfileEvents,
    CancelProfileNotifications,
}
