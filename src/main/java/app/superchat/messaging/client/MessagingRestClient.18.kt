package app.superchat.messaging.client

import app.superchat.messaging.domain.CallOutcomePage
import app.superchat.messaging.domain.RoomDetailsDto
import app.superchat.messaging.domain.UpdateRoomRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// Excerpt: this file shows part of the class MessagingRestClient. It holds the
// call-history and room-update requests and their error handling.
// Members used here and declared in other parts:
//   private fun HttpRequestBuilder.authenticate()
class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Returns one page of call outcomes, starting at [cursor] when given.
     * [limit] must lie in 1..100.
     */
    suspend fun callOutcomes(limit: Int, cursor: String?): CallOutcomePage {
        // Checked before any request is sent, so an out-of-range limit never reaches the server.
        require(limit in 1..100) { "invalid_call_history_limit" }
        val response = client.get(messagingRestUrl(baseUrl, "/calls")) {
            authenticate()
            parameter("limit", limit)
            // A null cursor leaves the parameter out entirely.
            cursor?.let { parameter("cursor", it) }
        }
        return if (response.status.isSuccess()) {
            response.body<CallOutcomePage>()
        } else {
            // Only the numeric seconds form is used; an HTTP-date or other text yields null.
            // Seconds are clamped to 1..60 and then turned into milliseconds, so " 0 " gives 1000,
            // "5" gives 5000 and "300" gives 60000.
            val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1_000L)
            // The error body may be empty or not match MessagingErrorResponse; then code is null
            // and the exception still carries the status.
            val code = runCatching {
                response.body<MessagingErrorResponse>().code
            }.getOrNull()
            throw MessagingRemoteException(response.status, code, retryAfterMillis)
        }
    }

    /** Updates a room's title and returns the room's details. */
    suspend fun updateRoom(roomId: String, title: String): RoomDetailsDto {
        val response = client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(UpdateRoomRequest(title))
        }
        return if (response.status.isSuccess()) {
            response.body<RoomDetailsDto>()
        } else {
            val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.times(1_000L)
            val code = runCatching {
                response.body<MessagingErrorResponse>().code
            }.getOrNull()
            throw MessagingRemoteException(response.status, code, retryAfterMillis)
        }
    }
}
