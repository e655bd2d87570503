package app.superchat

import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallOutcomeDto

/**
 * Looked up by the invitation's session room and its invitation id.
 */
internal suspend fun SuperchatViewModel.fetchCallOutcome(invitation: CallInvitationDto): CallOutcomeDto =
    rest.callOutcome(invitation.session.roomId, invitation.invitationId)
