/*
 * Guards the switch to E2EE as a two-step handshake: prepare records an activation id on a
 * standard conversation, and activate or abort must then present that same id. Each function
 * returns a copied state or throws UnsafeSecurityTransition. requireMode refuses any mode change,
 * so E2EE is reached only through prepare then activate and is never reversed.
 */
package app.superchat.security

object ConversationSecurityTransitions {
    fun prepare(current: ConversationSecurityState, activationId: String): ConversationSecurityState {
        // Rejects a second prepare while one is pending, and any prepare after activation.
        if (current.mode != ConversationSecurityMode.STANDARD || current.activationState != E2eeActivationState.STANDARD) {
            throw UnsafeSecurityTransition("Only a standard conversation can start E2EE preparation")
        }
        if (activationId.isBlank()) throw UnsafeSecurityTransition("E2EE activation id is required")
        return current.copy(activationState = E2eeActivationState.PREPARING, activationId = activationId)
    }

    fun activate(current: ConversationSecurityState, activationId: String): ConversationSecurityState {
        if (current.activationState != E2eeActivationState.PREPARING || current.activationId != activationId) {
            throw UnsafeSecurityTransition("E2EE activation must match the prepared activation")
        }
        // The epoch rises on each activation (0 becomes 1), and clearing the id makes a replayed
        // activate fail the PREPARING check.
        return current.copy(
            mode = ConversationSecurityMode.END_TO_END_ENCRYPTED,
            activationEpoch = current.activationEpoch + 1,
            activationState = E2eeActivationState.ACTIVE,
            activationId = null,
        )
    }

    fun abort(current: ConversationSecurityState, activationId: String): ConversationSecurityState {
        if (current.activationState != E2eeActivationState.PREPARING || current.activationId != activationId) {
            throw UnsafeSecurityTransition("Only the matching E2EE preparation can be aborted")
        }
        return current.copy(
            activationState = E2eeActivationState.STANDARD,
            activationId = null,
        )
    }

    fun requireMode(
        current: ConversationSecurityState,
        requested: ConversationSecurityMode,
    ): ConversationSecurityState {
        // Asking for the current mode is a no-op that returns the input unchanged.
        if (requested == current.mode) return current
        val reason = if (current.mode == ConversationSecurityMode.END_TO_END_ENCRYPTED) {
            "An E2EE conversation cannot be downgraded; create a separate standard conversation"
        } else {
            "E2EE requires prepare and activate phases"
        }
        throw UnsafeSecurityTransition(reason)
    }
}
