package app.superchat.messaging.server

import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.CallResponseDto

/** A call response with the invitation, outcome and recipients affected by it. */
data class CallResponseMutation(
    val response: CallResponseDto,
    val invitation: CallInvitationDto,
    val outcome: CallOutcomeDto,
    val recipientUserIds: Set<String>,
    val changed: Boolean,
    val publishRealtime: Boolean,
    /** Optional id of the realtime publication for this mutation. */
    val publicationId: String? = null,
)
