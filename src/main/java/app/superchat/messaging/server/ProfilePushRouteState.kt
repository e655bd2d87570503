/*
 * Whether a push route is live or has been revoked.
 */
package app.superchat.messaging.server

public enum class ProfilePushRouteState {
    Enabled,
    Revoked,
}
