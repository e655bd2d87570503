/*
 * Tests the REST client against a Ktor MockEngine whose handler asserts on each outgoing request
 * and then returns a canned JSON reply or an error status. Each test builds a fresh client through
 * restClient. That client always takes the same fixed session, so the bearer header and the URL
 * joining can be checked exactly. The first test checks how the room JSON is decoded. The second
 * checks how a refusal becomes a MessagingRemoteException carrying the status, the server code and
 * the retry delay.
 */
package app.superchat.messaging.client

import android.app.Application
import app.superchat.messaging.domain.ConversationSecurityDto
import app.superchat.messaging.domain.RoomKind
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessagingRestClientTest {
    /**
     * A single session is handed to every client by the lambda in restClient, so each request
     * should carry its token as "Bearer access-token-0123456789".
     */
    private val session = MessagingAuthSession("access-token-0123456789", "user-0001", "Ann", trusted = true)

    /**
     * The base URL ends in a slash, yet the expected request URLs hold exactly one slash before
     * "api/v1", so the client must join paths without doubling it.
     */
    private fun restClient(engine: MockEngine) = MessagingRestClient(
        HttpClient(engine) { install(ContentNegotiation) { json() } },
        "https://chat.example/",
        { session },
    )

    @Test
    fun roomsAreReadFromTheVersionedApiWithTheSessionBearer() = runBlocking {
        val engine = MockEngine { request ->
            assertEquals(HttpMethod.Get, request.method)
            assertEquals("https://chat.example/api/v1/chats", request.url.toString())
            assertEquals("Bearer access-token-0123456789", request.headers[HttpHeaders.Authorization])
            respond(
                """{"rooms":[{"id":"room-0001","kind":"Group","title":"Team","securityMode":"e2ee"}]}""",
                HttpStatusCode.OK,
                headersOf(HttpHeaders.ContentType, "application/json"),
            )
        }

        // single() fails the test unless the reply decodes to exactly one room.
        val room = restClient(engine).rooms().rooms.single()

        assertEquals("room-0001", room.id)
        assertEquals(RoomKind.Group, room.kind)
        // The wire value "e2ee" must map onto the EndToEndEncrypted enum constant, so the DTO's
        // serial names matter here.
        assertEquals(ConversationSecurityDto.EndToEndEncrypted, room.securityMode)
    }

    @Test
    fun refusalCarriesTheServerCodeAndAClampedRetryAfter() = runBlocking {
        val engine = MockEngine { request ->
            assertEquals("https://chat.example/api/v1/chats/room-0001", request.url.toString())
            respond(
                """{"code":"messaging_rate_limited"}""",
                HttpStatusCode.TooManyRequests,
                headersOf(
                    HttpHeaders.ContentType to listOf("application/json"),
                    HttpHeaders.RetryAfter to listOf("120"),
                ),
            )
        }

        try {
            restClient(engine).roomDetails("room-0001")
            fail("a 429 must throw")
        } catch (error: MessagingRemoteException) {
            assertEquals(HttpStatusCode.TooManyRequests, error.status)
            assertEquals("messaging_rate_limited", error.code)
            // The server asks for 120 seconds, but the client reports 60_000 ms, so Retry-After is
            // converted to milliseconds and capped at 60 seconds.
            assertEquals(60_000L, error.retryAfterMillis)
        }
    }
}
