package app.superchat.calls.livekit

import app.superchat.messaging.domain.CallJoinTicketDto

/**
 * The ticket when it is for the expected room, its conference id carries the expected namespace,
 * and it has not expired; null otherwise.
 */
fun validatedLiveKitJoinTicket(
    ticket: CallJoinTicketDto,
    expectedRoomId: String,
    expectedNamespace: LiveKitNamespace,
    nowUnixSeconds: Long,
): CallJoinTicketDto? = ticket.takeIf {
    it.roomId == expectedRoomId &&
        expectedNamespace.accepts(it.conferenceId) &&
        it.expiresAtEpochSeconds > nowUnixSeconds
}
