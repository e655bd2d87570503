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
        val store = WebSocketTicketStore({ now }, { (++serial).toString().padStart(43, 't') })
        val identity = MessagingIdentity("tenant-01", "user-1")
        val first = store.issue(identity)
        assertEquals(130L, first.expiresAtEpochSeconds)
        assertEquals(identity, store.consume(first.ticket))
        assertNull(store.consume(first.ticket))
        val second = store.issue(identity)
        now = 130
        assertNull(store.consume(second.ticket))
    }
}
