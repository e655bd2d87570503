package app.superchat.messaging.client

import app.superchat.messaging.domain.PushEventDto
import app.superchat.messaging.domain.RoomListResponse
import app.superchat.messaging.domain.WebSocketTicketResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
    private val sessionProvider: () -> MessagingAuthSession,
) {

    suspend fun resolvePushEvent(eventId: String): PushEventDto {
        val response = client.get(messagingRestUrl(baseUrl, "/push/events/${eventId.checkedResourceId()}")) {
            authenticate()
        }
        if (response.status.isSuccess()) return response.body()
        // An error body that fails to parse leaves the code null, so the status is still reported.
        throw MessagingRemoteException(
            response.status,
            runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            // Retry-After seconds, clamped to 1..60 and converted to milliseconds
            response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1_000),
        )
    }

    /**
     * The session is read on every call, not captured at construction.
     */
    suspend fun webSocketTicket(): WebSocketTicketResponse = requestWebSocketTicket(client, baseUrl, sessionProvider())

    suspend fun rooms(query: String? = null): RoomListResponse {
        // A blank or whitespace-only query sends no query parameter. Over 100 characters or any
        // control character throws before a request is made.
        val sanitizedQuery = query?.trim()?.takeIf(String::isNotEmpty)?.also { searchQuery ->
            require(searchQuery.length <= 100 && searchQuery.none(Char::isISOControl)) {
                "invalid_messaging_search"
            }
        }
        val response = client.get(messagingRestUrl(baseUrl, "/chats")) {
            authenticate()
            sanitizedQuery?.let { parameter("query", it) }
        }
        if (response.status.isSuccess()) return response.body()
        // A Retry-After of 300 becomes 60_000 ms, and 0 becomes 1_000. The HTTP-date form does not
        // parse, so it gives null.
        throw MessagingRemoteException(
            response.status,
            runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1_000),
        )
    }

}
