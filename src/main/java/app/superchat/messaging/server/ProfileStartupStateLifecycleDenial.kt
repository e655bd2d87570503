/*
 * Reasons carried by Denied, covering authority, state, port and timeout failures.
 */
package app.superchat.messaging.server

enum class ProfileStartupStateLifecycleDenial {
    AUTHORITY_INVALID,
    STATE_MISSING,
    STATE_INVALID,
    PORT_DISABLED,
    PORT_UNAVAILABLE,
    OPERATION_TIMED_OUT,
}
