/*
 * Lists the seven outcomes a store reports for a revoke.
 */
package app.superchat.messaging.server

public enum class ProfileStartupResumeHandoffRevokeResult {
    REVOKED,
    REPLAY,
    CONFLICT,
    EXPIRED,
    MISSING,
    DENIED,
    DISABLED,
}
