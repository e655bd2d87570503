/*
 * Reports to the server that the call for an invitation connected, and returns the recorded
 * outcome.
 */
package app.superchat

import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.CallOutcomeState
import app.superchat.messaging.domain.ReportCallOutcomeRequest

internal class ReportConnectedCall(
    private val model: SuperchatViewModel,
    private val invitation: CallInvitationDto,
) {
    /**
     * The room comes from the invitation's session, and the request always carries the Connected
     * state.
     */
    suspend operator fun invoke(): CallOutcomeDto =
        model.rest.reportCallOutcome(
            invitation.session.roomId,
            invitation.invitationId,
            ReportCallOutcomeRequest(CallOutcomeState.Connected),
        )
}
