/*
 * Drives RealtimeMessagingClient against a hand-written server on a raw ServerSocket that accepts
 * exactly two connections in order. The first connection answers the ticket POST with JSON. The
 * second performs the WebSocket upgrade and writes one text frame. The server thread records each
 * request line and one chosen header into seen, under a lock, while the test coroutine waits for
 * the first event. The latch keeps the second socket open until the test has that event, and the
 * test then checks the recorded sequence. This proves that the client fetches a ticket with the
 * bearer token before connecting and offers it as a subprotocol.
 */
package app.superchat.messaging.client

import android.app.Application
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The realtime client against a loopback server that speaks just enough HTTP/1.1 and RFC 6455:
 * one ticket request, then one WebSocket upgrade that sends a single text frame.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RealtimeMessagingClientTest {
    /**
     * A 43-character ticket. The server returns it, and the test expects it back inside the
     * "superchat.ticket." subprotocol name.
     */
    private val ticket = "T".repeat(43)
    /**
     * Written by the server thread and read by the test thread, so every access goes through
     * synchronized(seen).
     */
    private val seen = mutableListOf<String>()
    /**
     * Counted down by the test once it has the event, and awaited by the server so the WebSocket
     * socket is not closed before the frame is read.
     */
    private val eventReceived = CountDownLatch(1)

    @Test
    fun connectsWithATicketSubprotocolAndEmitsTheServersEvent() = runBlocking {
        // Port 0 picks a free port, backlog 8, bound to loopback only. use closes the listener
        // even if an assertion fails.
        ServerSocket(0, 8, InetAddress.getLoopbackAddress()).use { server ->
            val serverThread = Thread { serve(server) }.apply { start() }
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val http = HttpClient(OkHttp) {
                install(WebSockets)
                install(ContentNegotiation) { json() }
            }
            val session = MessagingAuthSession("access-token-0123456789", "user-0001", "Ann", trusted = true)
            val realtime = RealtimeMessagingClient(http, "http://127.0.0.1:${server.localPort}", scope, { session })
            // UNDISPATCHED starts collecting events before start(), so the single frame the server
            // sends is not lost.
            val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { realtime.events.first() } }

            realtime.start()
            val received = event.await()
            eventReceived.countDown()
            realtime.stop()
            scope.cancel()
            http.close()
            // The server thread finishes only after the latch is released, so joining here waits
            // for it to close the second socket.
            serverThread.join(10_000)

            assertEquals("message", received.type)
            assertEquals("message-0001", received.message?.id)
            // The order is fixed by serve: the ticket POST and its Authorization value come first,
            // then the upgrade GET and its offered subprotocols. header joins repeated or
            // comma-separated values with ", ".
            assertEquals(
                listOf(
                    "POST /api/v1/ws/tickets HTTP/1.1",
                    "Bearer access-token-0123456789",
                    "GET /api/v1/ws/chat HTTP/1.1",
                    "superchat.chat.v1, superchat.ticket.$ticket",
                ),
                synchronized(seen) { seen.toList() },
            )
        }
    }

    /**
     * Handles exactly two connections, one after another. A client that made any other request
     * first would receive the wrong response.
     */
    private fun serve(server: ServerSocket) {
        server.accept().use { socket ->
            val head = readHead(socket)
            record(head.first(), header(head, "authorization"))
            // The reply carries Connection: close and an exact Content-Length, so the client does
            // not try to reuse this socket for the upgrade.
            respond(socket, "HTTP/1.1 200 OK", """{"ticket":"$ticket","expiresAtEpochSeconds":1900000000}""")
        }
        server.accept().use { socket ->
            val head = readHead(socket)
            record(head.first(), header(head, "sec-websocket-protocol"))
            // The accept value is Base64 of the SHA-1 of the client's Sec-WebSocket-Key followed
            // by the fixed WebSocket handshake GUID. The client rejects the upgrade if this value
            // does not match.
            val accept = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1")
                    .digest((header(head, "sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
            )
            // The 101 reply selects only superchat.chat.v1 out of the two offered subprotocols.
            // The ticket entry is used only to carry the ticket.
            socket.getOutputStream().write(
                ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                    "Sec-WebSocket-Accept: $accept\r\nSec-WebSocket-Protocol: superchat.chat.v1\r\n\r\n").toByteArray(),
            )
            // One message event in the shape the client decodes into type, roomId and message
            // fields.
            val event = """{"type":"message","roomId":"room-0001","message":{"id":"message-0001",""" +
                """"roomId":"room-0001","authorId":"user-0002","authorName":"Bob","text":"hi","createdAt":"2025-01-01T00:00:00Z"}}"""
            val payload = event.toByteArray()
            // A server frame is unmasked: FIN + text opcode, then a 16-bit length for 126..65535 bytes.
            socket.getOutputStream().write(byteArrayOf(0x81.toByte(), 126, (payload.size shr 8).toByte(), payload.size.toByte()) + payload)
            // Keeps the connection open until the test has decoded the event. The wait gives up
            // after 10 seconds so a failing run still ends.
            eventReceived.await(10, TimeUnit.SECONDS)
        }
    }

    private fun record(requestLine: String, headerValue: String) = synchronized(seen) {
        seen += requestLine
        seen += headerValue
    }

    /**
     * Writes the status line, JSON headers and body in one call. Content-Length is the UTF-8 byte
     * count, not the string length.
     */
    private fun respond(socket: Socket, status: String, json: String) {
        val body = json.toByteArray()
        socket.getOutputStream().write(
            ("$status\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray() + body,
        )
    }

    // Values from repeated header lines and comma lists alike, joined with ", ".
    private fun header(head: List<String>, name: String): String = head.drop(1)
        .filter { it.substringBefore(':').trim().equals(name, ignoreCase = true) }
        .flatMap { it.substringAfter(':').split(',') }
        .joinToString(", ") { it.trim() }

    /**
     * Reads one byte at a time and stops right after the blank line, so no byte past the headers
     * is consumed. Each byte becomes one char, which holds only for ASCII header text.
     */
    private fun readHead(socket: Socket): List<String> {
        val input: InputStream = socket.getInputStream()
        val bytes = StringBuilder()
        while (!bytes.endsWith("\r\n\r\n")) {
            val next = input.read()
            // On end of stream the partial head is returned as is, rather than looping forever.
            if (next < 0) break
            bytes.append(next.toChar())
        }
        // The first element is the request line, which serve records, and the rest are header
        // lines.
        return bytes.trim().lines().map(String::trim)
    }
}
