/*
 * Fetches a call invitation's outcome through the view model's REST client, using the call's room
 * id and the invitation id.
 */
package app.superchat

import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.CallSessionDto

internal class CallOutcomeRequest(
    private val viewModel: SuperchatViewModel,
    private val call: CallSessionDto,
    private val invitationId: String,
) {
    suspend operator fun invoke(): CallOutcomeDto = viewModel.rest.callOutcome(call.roomId, invitationId)
}
