/*
 * Enumerates the four outcomes an invitation action can report: completed, deferred, busy or
 * failed.
 */
package app.superchat

internal enum class InvitationActionResult {
    Completed,
    Deferred,
    Busy,
    Failed,
}
