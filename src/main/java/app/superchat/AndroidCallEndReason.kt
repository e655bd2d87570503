/*
 * Enumerates why a call ended: hang-ups, permission or component failures, or unknown.
 */
package app.superchat

enum class AndroidCallEndReason {
    LocalEnded,
    RemoteEnded,
    PermissionDenied,
    RtcConnectionFailed,
    NetworkFailed,
    MicrophoneFailed,
    CallScreenFailed,
    Unknown,
}
