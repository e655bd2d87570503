/*
 * Carries what the call screen needs to join and report back. A call is identified by its
 * invitation id plus the ticket's conference id.
 */
package app.superchat

import app.superchat.messaging.domain.CallJoinTicketDto
import app.superchat.messaging.domain.RoomKind

internal data class AndroidLiveKitCallRequest(
    val invitationId: String,
    val ticket: CallJoinTicketDto,
    val video: Boolean,
    val cameraInitiallyEnabled: Boolean,
    val participantName: String,
    val outgoing: Boolean,
    val roomKind: RoomKind = RoomKind.Direct,
    val onEnded: () -> Unit,
    val onPhaseChanged: (AndroidCallLifecycleUpdate) -> Unit = { _ -> },
) {
    // Requests with equal ids share registry state.
    val callKey: AndroidLiveKitCallKey
        get() = AndroidLiveKitCallKey(invitationId, ticket.conferenceId)
}
