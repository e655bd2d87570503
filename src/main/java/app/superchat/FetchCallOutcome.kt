package app.superchat

import app.superchat.messaging.domain.CallOutcomeDto

/**
 * Exceptions thrown by rest propagate unchanged to the caller.
 */
internal suspend fun SuperchatViewModel.fetchCallOutcome(roomId: String, invitationId: String): CallOutcomeDto = rest.callOutcome(roomId, invitationId)
