/*
 * Screens a call join ticket before a LiveKit connection uses it, returning the same ticket or
 * null.
 */
package app.superchat.calls.livekit

import app.superchat.messaging.domain.CallJoinTicketDto
import app.superchat.messaging.domain.LiveKitProviderId

/**
 * Null unless the ticket is a LiveKit ticket for the expected room, names a conference inside the
 * expected namespace, carries a server URL and token, and is still unexpired at nowUnixSeconds.
 */
fun validatedLiveKitJoinTicket(
    ticket: CallJoinTicketDto,
    expectedRoomId: String,
    expectedNamespace: LiveKitNamespace,
    nowUnixSeconds: Long,
): CallJoinTicketDto? = ticket.takeIf {
    // Expiry is strict. A ticket expiring at 100 is rejected when nowUnixSeconds is 100.
    it.provider == LiveKitProviderId &&
        it.roomId == expectedRoomId &&
        expectedNamespace.accepts(it.conferenceId) &&
        it.serverUrl.isNotBlank() &&
        it.accessToken.isNotBlank() &&
        it.expiresAtEpochSeconds > nowUnixSeconds
}
