/*
 * Models the three results of trying to start an outgoing call, where only Started carries the new
 * attempt.
 */
package app.superchat

sealed interface AndroidOutgoingAttemptStart {
    data class Started(val attempt: AndroidOutgoingCallAttempt) : AndroidOutgoingAttemptStart

    data object AlreadyStarting : AndroidOutgoingAttemptStart

    data object Busy : AndroidOutgoingAttemptStart
}
