/*
 * Enum constants whose ordinals follow declaration order: ActivateExactProfile 0,
 * ResolveAuthenticatedEvent 1.
 */
package app.superchat

enum class ProfilePushOpenStep {
    ActivateExactProfile,
    ResolveAuthenticatedEvent,
}
