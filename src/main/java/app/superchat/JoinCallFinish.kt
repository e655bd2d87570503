/*
 * Ends the active call for an invitation by handing the invitation and its join attempt to the
 * view model.
 */
package app.superchat

import app.superchat.messaging.domain.CallInvitationDto

internal class JoinCallFinish(
    private val model: SuperchatViewModel,
    private val invitation: CallInvitationDto,
    private val attempt: AndroidInvitationCallAttempt,
) {
    suspend operator fun invoke() {
        model.finishActiveCall(invitation, attempt)
    }
}
