/*
 * Outcomes of trying to start an invitation call attempt; only Started carries an attempt, the
 * other cases carry no data.
 */
package app.superchat

sealed interface AndroidInvitationAttemptStart {
    data class Started(val attempt: AndroidInvitationCallAttempt) : AndroidInvitationAttemptStart
    data object AlreadyOpen : AndroidInvitationAttemptStart
    data object AlreadyJoining : AndroidInvitationAttemptStart
    data object Busy : AndroidInvitationAttemptStart
    data object StaleOwner : AndroidInvitationAttemptStart
}
