package app.superchat.messaging.client

import android.app.Application
import app.superchat.messaging.domain.RealtimeCommand
import app.superchat.stubs.MessagingStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's own messaging clients against the messaging stand-in (stubs/), seeded from
 * stubs/standin-users.json: Anna and Vera share the direct room room-anna-vera-0002.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessagingStandInTest {
    /**
     * Port 0 is passed and the tests only ever use standIn.baseUrl, so nothing depends on a fixed
     * port.
     */
    private val standIn = MessagingStandIn.start(port = 0)
    private val http = HttpClient(OkHttp) {
        install(WebSockets)
        install(ContentNegotiation) { json() }
    }
    /**
     * A SupervisorJob keeps one failing child coroutine, such as a socket loop, from cancelling
     * its siblings. Dispatchers.IO suits the blocking network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val anna = MessagingAuthSession("standin-token-anna-0001-5f3c9a7e2b8d4610", "user-anna-0001", "Анна Смирнова", trusted = true)
    private val vera = MessagingAuthSession("standin-token-vera-0003-3d7b1f8e6c20a954", "user-vera-0003", "Вера Козлова", trusted = true)

    /**
     * Teardown cancels the scope first, so the clients' background loops stop before the HTTP
     * client they use is closed and the server goes away.
     */
    @After
    fun stop() {
        scope.cancel()
        http.close()
        standIn.stop()
    }

    @Test
    fun messageSentOverTheWebSocketReachesTheOtherMember() = runBlocking {
        val sender = RealtimeMessagingClient(http, standIn.baseUrl, scope, { anna })
        val receiver = RealtimeMessagingClient(http, standIn.baseUrl, scope, { vera })
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is already
        // listening on events before either client starts and cannot miss the message.
        val received = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(15_000) { receiver.events.first { it.type == "message" && it.message?.clientMessageId == "client-message-0001" } }
        }
        sender.start()
        receiver.start()
        // Sending before the receiver's connected flow turns true could deliver the message while
        // the receiver has no socket, so the send waits for that.
        withTimeout(15_000) { receiver.connected.first { it } }

        sender.send(RealtimeCommand(type = "message", roomId = "room-anna-vera-0002", clientMessageId = "client-message-0001", text = "Отчёт готов"))
        // The filter on clientMessageId guarantees that the matched event carries a message, so
        // the !! cannot fail here.
        val message = received.await().message!!
        // The server's echo acknowledges the sender's outbox; it may arrive after Vera's copy.
        withTimeout(15_000) { while (sender.pendingMessageCount() != 0) delay(20) }
        sender.stop()
        receiver.stop()

        assertEquals("user-anna-0001", message.authorId)
        assertEquals("Отчёт готов", message.text)
        // Vera's history holds the same message.
        val history = MessagingRestClient(http, standIn.baseUrl) { vera }.messages("room-anna-vera-0002").messages
        // The REST history must end with the same server id that arrived over the socket, which
        // ties both paths to one stored message.
        assertEquals(message.id, history.last().id)
    }

    @Test
    fun unknownTokenIsRefused() = runBlocking {
        // The user id matches a seeded user, so only the token differs, and the refusal must come
        // from the token check.
        val stranger = MessagingAuthSession("standin-token-unknown-0000-000000000000", "user-anna-0001", "Анна", trusted = true)
        val rest = MessagingRestClient(http, standIn.baseUrl) { stranger }

        // Both calls go through the same assertions: the room list and the WebSocket ticket
        // request must each fail with 401 and the code messaging_unauthorized.
        for (call in listOf<suspend () -> Any>({ rest.rooms() }, { rest.webSocketTicket() })) {
            val refusal = runCatching { call() }.exceptionOrNull()
            assertTrue("$refusal", refusal is MessagingRemoteException)
            refusal as MessagingRemoteException
            assertEquals(HttpStatusCode.Unauthorized, refusal.status)
            assertEquals("messaging_unauthorized", refusal.code)
        }
    }
}
