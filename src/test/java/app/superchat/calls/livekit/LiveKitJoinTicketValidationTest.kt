/*
 * Checks validatedLiveKitJoinTicket, which returns the very same ticket when every check passes
 * and null otherwise. Each case changes one field of a valid ticket to show that field is checked.
 */
package app.superchat.calls.livekit

import app.superchat.messaging.domain.CallJoinTicketDto
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class LiveKitJoinTicketValidationTest {
    private val ticket = CallJoinTicketDto(
        provider = "livekit",
        roomId = "room-1",
        conferenceId = "superchat-" + "a".repeat(16),
        serverUrl = "wss://sfu.example",
        accessToken = "token",
        expiresAtEpochSeconds = 1_000,
    )

    /**
     * now defaults to 999, one second before the expiry at 1,000.
     */
    private fun check(candidate: CallJoinTicketDto, now: Long = 999) =
        validatedLiveKitJoinTicket(candidate, "room-1", LiveKitNamespace.Superchat, now)

    @Test
    fun acceptsOnlyAnUnexpiredLiveKitTicketForTheRoomAndNamespace() {
        assertSame(ticket, check(ticket))
        // At exactly the expiry second the ticket is already refused.
        assertNull(check(ticket, now = 1_000))
        assertNull(check(ticket.copy(provider = "jitsi")))
        assertNull(check(ticket.copy(roomId = "room-2")))
        // The conference id must carry the Superchat namespace prefix.
        assertNull(check(ticket.copy(conferenceId = "perch-" + "a".repeat(16))))
        // An empty access token is refused.
        assertNull(check(ticket.copy(accessToken = "")))
    }
}
