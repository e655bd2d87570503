/*
 * Checks that WebSocket tickets are single-use and expire, and that the handshake spends a ticket
 * only under the protocol the header selects. The store takes its clock and its ticket generator
 * as lambdas, so a test can move time and fix the ticket text.
 */
package app.superchat.messaging.server

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WebSocketTicketStoreTest {
    @Test
    fun ticketIsSingleUseAndExpires() = runBlocking {
        var now = 100L
        var serial = 0
        // The clock reads the mutable now, and each ticket is a counter padded to 43 characters,
        // so every ticket differs.
        val store = WebSocketTicketStore({ now }, { (++serial).toString().padStart(43, 't') })
        val identity = MessagingIdentity("tenant-01", "user-1")
        val first = store.issue(identity)
        // A ticket issued at 100 expires at 130, 30 seconds later.
        assertEquals(130L, first.expiresAtEpochSeconds)
        assertEquals(identity, store.consume(first.ticket))
        assertNull(store.consume(first.ticket))
        val second = store.issue(identity)
        now = 130
        // At exactly 130 the ticket is refused, so the expiry is exclusive.
        assertNull(store.consume(second.ticket))
    }

    @Test
    fun handshakeSpendsOneTicketOfTheSelectedProtocolOnly() = runBlocking {
        val store = WebSocketTicketStore({ 100L }, { "t".repeat(43) })
        val identity = MessagingIdentity("tenant-01", "user-1")
        val ticket = store.issue(identity).ticket
        suspend fun authenticate(header: String) = WebSocketHandshakeAuthenticator.authenticate(header, false, store)
        // A ticket under a prefix other than the selected protocol's is refused, and it stays
        // unspent: the later superchat attempt still succeeds.
        assertNull(authenticate("superchat.chat.v1, perch.ticket.$ticket"))
        assertNull(authenticate("perch.chat.v1, perch.ticket.$ticket"))
        assertEquals(
            AuthenticatedWebSocketHandshake(identity, "superchat.chat.v1"),
            authenticate("superchat.chat.v1, superchat.ticket.$ticket"),
        )
        // The same header a second time fails because the first success spent the ticket.
        assertNull(authenticate("superchat.chat.v1, superchat.ticket.$ticket"))
    }
}
