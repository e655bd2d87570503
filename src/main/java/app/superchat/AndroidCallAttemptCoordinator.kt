/*
 * Keeps two slots, one for an outgoing call and one for an invitation, behind the instance's
 * monitor. A start either returns a fresh attempt object or reports that the same room or
 * invitation is already in progress, or that another attempt is busy. The returned object is the
 * caller's token: it passes the token back to ownsOutgoing or a finish method. Those act only
 * while the slot still holds that token.
 */
package app.superchat

/**
 * Admits one call attempt at a time on this device: starting an outgoing call in a room, or
 * joining one invitation. An attempt frees its slot only while it still owns it, so a late finish
 * of an older attempt never ends a newer one.
 */
internal class AndroidCallAttemptCoordinator {
    /**
     * A slot is filled only when both slots are empty, so at most one of outgoing and invitation
     * is ever non-null.
     */
    private var outgoing: AndroidOutgoingCallAttempt? = null
    private var invitation: AndroidInvitationCallAttempt? = null

    @Synchronized
    fun startOutgoing(roomId: String, ownerId: String): AndroidOutgoingAttemptStart = when {
        // Only roomId is compared, not ownerId. Example: an outgoing attempt exists for room "a".
        // startOutgoing("a", anyOwner) returns AlreadyStarting, while startOutgoing("b", …)
        // returns Busy.
        outgoing?.roomId == roomId -> AndroidOutgoingAttemptStart.AlreadyStarting
        // An invitation being joined also blocks outgoing calls, so a device never starts a call
        // while joining one.
        outgoing != null || invitation != null -> AndroidOutgoingAttemptStart.Busy
        else -> AndroidOutgoingAttemptStart.Started(AndroidOutgoingCallAttempt(roomId, ownerId).also { outgoing = it })
    }

    @Synchronized
    fun ownsOutgoing(attempt: AndroidOutgoingCallAttempt): Boolean = outgoing == attempt

    @Synchronized
    fun finishOutgoing(attempt: AndroidOutgoingCallAttempt) {
        // A stale token compares unequal to the current slot, so the call leaves the slot alone.
        if (outgoing == attempt) outgoing = null
    }

    @Synchronized
    fun startInvitation(invitationId: String, conferenceId: String, ownerId: String): AndroidInvitationAttemptStart = when {
        // The same invitationId is reported as already joining even when the conferenceId or
        // ownerId differ from the running attempt.
        invitation?.invitationId == invitationId -> AndroidInvitationAttemptStart.AlreadyJoining
        outgoing != null || invitation != null -> AndroidInvitationAttemptStart.Busy
        else -> AndroidInvitationAttemptStart.Started(
            AndroidInvitationCallAttempt(invitationId, conferenceId, ownerId).also { invitation = it },
        )
    }

    @Synchronized
    fun finishInvitation(attempt: AndroidInvitationCallAttempt) {
        if (invitation == attempt) invitation = null
    }
}
