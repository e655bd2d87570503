package app.superchat.messaging.client

import app.superchat.messaging.domain.CreateRoomRequest
import app.superchat.messaging.domain.RoomDetailsDto
import app.superchat.messaging.domain.RoomDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.ranges.coerceIn

public class MessagingRestClient(
    public val baseUrl: String,
    private val client: HttpClient,
    private val credentials: MessagingCredentialsSnapshot,
) {
    public suspend fun createRoom(request: CreateRoomRequest): RoomDto {
        val response = client.post(messagingRestUrl(baseUrl, "/chats")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // Any non-2xx status ends in MessagingRemoteException. A date-form or malformed
        // Retry-After gives a null delay, while "120" becomes 60_000 and "0" becomes 1_000.
        if (response.status.isSuccess()) return response.body()
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfter = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1_000)
        // The error body is read best-effort. If it is empty or not a MessagingErrorResponse, code
        // is null and the exception still carries the status.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfter)
    }

    public suspend fun roomDetails(roomId: String): RoomDetailsDto {
        val response = client.get(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}")) {
            authenticate()
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfter = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1_000)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfter)
    }
}
