package app.superchat.messaging.client

import app.superchat.messaging.domain.AddRoomMemberRequest
import app.superchat.messaging.domain.RoomDetailsDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun removeRoomMember(roomId: String, userId: String): RoomDetailsDto {
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/members/remove")) {
            authenticate()
            contentType(ContentType.Application.Json)
            // The removal request reuses the add-member body type to carry the id of the member
            // being removed.
            setBody(AddRoomMemberRequest(userId))
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, 60L) * 1000L }
        // The error body is optional; a missing or malformed one yields no code
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // Any non-2xx status ends here. For example, Retry-After "120" becomes 60000 ms and "0"
        // becomes 1000 ms; an HTTP-date or missing header gives null.
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    suspend fun leaveRoom(roomId: String): RoomDetailsDto {
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/leave")) {
            // Unlike removal, leaving sends no body, so no content type is set.
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, 60L) * 1000L }
        // The error body is optional; a missing or malformed one yields no code
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }
}
