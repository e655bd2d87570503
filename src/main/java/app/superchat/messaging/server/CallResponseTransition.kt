package app.superchat.messaging.server

import app.superchat.messaging.domain.CallOutcomeDto

/** Outcome of a call response and whether it ends the invitation. */
data class CallResponseTransition(
    val outcome: CallOutcomeDto,
    val endsInvitation: Boolean,
)
