/*
 * Snapshot of a conversation's security; the defaults give a standard conversation at epoch 0 with
 * no pending activation.
 */
package app.superchat.security

data class ConversationSecurityState(
    val mode: ConversationSecurityMode = ConversationSecurityMode.STANDARD,
    val activationEpoch: Long = 0,
    val activationState: E2eeActivationState = E2eeActivationState.STANDARD,
    val activationId: String? = null,
)
