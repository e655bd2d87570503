/*
 * Decides whether an asynchronous check of a call invitation may still take effect when it
 * finishes. A session must be begun first, and only one validation is pending at a time. Ending or
 * restarting the session, marking the invitation terminal, or suppressing it discards that
 * validation, so completeValidation then returns false.
 */
package app.superchat

internal class CallInviteAuthority {
    private var sessionKey: String? = null
    /**
     * Incremented on every begin or end, so a validation stamped with an older value fails in
     * completeValidation.
     */
    private var sessionGeneration = 0L
    /**
     * Makes each Validation unequal to earlier ones for the same invitation and session, since
     * data-class equality compares every field.
     */
    private var requestGeneration = 0L
    private val terminalInvitationIds = linkedSetOf<String>()
    private val sessionSuppressedInvitationIds = linkedSetOf<String>()
    private var pending: Validation? = null

    fun beginSession(key: String) {
        require(key.isNotBlank()) { "call_invite_session_key_required" }
        sessionGeneration += 1
        sessionKey = key
        pending = null
        terminalInvitationIds.clear()
        sessionSuppressedInvitationIds.clear()
    }

    fun endSession() {
        sessionGeneration += 1
        sessionKey = null
        pending = null
        terminalInvitationIds.clear()
        sessionSuppressedInvitationIds.clear()
    }

    fun beginValidation(invitationId: String): Validation? {
        require(invitationId.isNotBlank()) { "call_invitation_id_required" }
        if (
            sessionKey == null ||
            invitationId in terminalInvitationIds ||
            invitationId in sessionSuppressedInvitationIds
        ) {
            // Without a session, or for an invitation already terminal or suppressed, no
            // validation starts.
            return null
        }
        requestGeneration += 1
        return Validation(
            invitationId = invitationId,
            sessionGeneration = sessionGeneration,
            requestGeneration = requestGeneration,
        ).also { validation -> pending = validation }
    }

    fun completeValidation(validation: Validation): Boolean {
        // A newer beginValidation replaces pending, so an older handle returns false here.
        if (pending != validation) return false
        pending = null
        return sessionKey != null &&
            validation.sessionGeneration == sessionGeneration &&
            validation.invitationId !in terminalInvitationIds &&
            validation.invitationId !in sessionSuppressedInvitationIds
    }

    fun cancelValidation(validation: Validation) {
        if (pending == validation) pending = null
    }

    fun markTerminal(invitationId: String) {
        require(invitationId.isNotBlank()) { "call_invitation_id_required" }
        // Outside a session nothing is recorded.
        if (sessionKey == null) return
        terminalInvitationIds += invitationId
        if (pending?.invitationId == invitationId) pending = null
    }

    fun suppressForSession(invitationId: String) {
        require(invitationId.isNotBlank()) { "call_invitation_id_required" }
        if (sessionKey == null) return
        sessionSuppressedInvitationIds += invitationId
        if (pending?.invitationId == invitationId) pending = null
    }

    fun isTerminal(invitationId: String): Boolean = invitationId in terminalInvitationIds

    internal data class Validation(
        val invitationId: String,
        internal val sessionGeneration: Long,
        internal val requestGeneration: Long,
    )
}
