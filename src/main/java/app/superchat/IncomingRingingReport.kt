/*
 * Reports that an incoming call invitation is ringing: posts a Ringing outcome for the
 * invitation's room and id through the model's REST client and returns the server's outcome.
 */
package app.superchat

import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.CallOutcomeState
import app.superchat.messaging.domain.ReportCallOutcomeRequest

internal class IncomingRingingReport(
    private val model: SuperchatViewModel,
    private val invitation: CallInvitationDto,
) {
    suspend fun report(): CallOutcomeDto {
        return model.rest.reportCallOutcome(
            invitation.session.roomId,
            invitation.invitationId,
            ReportCallOutcomeRequest(CallOutcomeState.Ringing),
        )
    }
}
