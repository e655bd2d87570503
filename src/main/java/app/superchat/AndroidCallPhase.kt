/*
 * Lists the stages of a call, from setup through its possible outcomes.
 */
package app.superchat

enum class AndroidCallPhase {
    Preparing,
    Connecting,
    Ringing,
    Connected,
    Reconnecting,
    RemoteLeft,
    Declined,
    Unanswered,
    Failed,
    Ended,
}
