package app.superchat.messaging.server

import app.superchat.messaging.domain.CallSessionDto

/** Placeholder for the invitation id inside join URLs. */
internal const val PendingCallInvitationIdUrlToken = "__superchat_pending_invitation_id__"

/** Replaces the placeholder in both join URLs with [invitationId] and sets it on the session. */
internal fun CallSessionDto.bindCallInvitationId(invitationId: String): CallSessionDto = copy(
    appJoinUrl = appJoinUrl.replace(PendingCallInvitationIdUrlToken, invitationId),
    webJoinUrl = webJoinUrl.replace(PendingCallInvitationIdUrlToken, invitationId),
    invitationId = invitationId,
)
