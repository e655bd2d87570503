/*
 * Fetches one call outcome from the rest client, either by explicit room and invitation ids or
 * from an invitation.
 */
package app.superchat

import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.CallInvitationDto

internal suspend fun SuperchatViewModel.fetchCallOutcome(roomId: String, invitationId: String): CallOutcomeDto = rest.callOutcome(roomId, invitationId)

/**
 * Delegates to the same rest call, taking the room id from the invitation's session.
 */
internal suspend fun SuperchatViewModel.fetchCallOutcome(invitation: CallInvitationDto): CallOutcomeDto =
    rest.callOutcome(invitation.session.roomId, invitation.invitationId)
