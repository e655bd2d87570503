package app.superchat.messaging.client

import app.superchat.messaging.domain.MarkReadRequest
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.StatusResponse
import app.superchat.messaging.domain.ToggleReactionRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String
) {
    suspend fun toggleReaction(roomId: String, messageId: String, emoji: String, reacted: Boolean): MessageDto {
        val response = client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(messageId)}/reaction")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(ToggleReactionRequest(emoji, reacted))
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is given in seconds; clamp to 1..60 and convert to milliseconds
        val retryAfterMs = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1000L)
        // The error body may be missing or not match MessagingErrorResponse; any failure reading
        // it leaves code null, so the status is still thrown.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMs)
    }

    suspend fun markRead(roomId: String, messageId: String): StatusResponse {
        // Only the room id is in the path; the message id goes in the request body.
        val response = client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/read")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(MarkReadRequest(messageId))
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is given in seconds; clamp to 1..60 and convert to milliseconds
        val retryAfterMs = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1000L)
        // As in toggleReaction, an unreadable error body yields a null code.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMs)
    }
}
