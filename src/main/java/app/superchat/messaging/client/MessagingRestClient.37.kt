package app.superchat.messaging.client

import app.superchat.messaging.domain.ForwardMessageRequest
import app.superchat.messaging.domain.MessageDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// REST calls for messages; non-success responses become MessagingRemoteException.
class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
    private val authHeader: () -> String?
) {

    suspend fun forwardMessage(
        roomId: String,
        messageId: String,
        targetRoomId: String,
        clientMessageId: String
    ): MessageDto {
        val response = client.post {
            url(
                messagingRestUrl(
                    baseUrl = baseUrl,
                    path = "/chats/${roomId.checkedResourceId()}/messages/${messageId.checkedResourceId()}/forward"
                )
            )
            authenticate()
            // The Json content type lets the client choose how to serialize the request object.
            contentType(ContentType.Application.Json)
            setBody(
                ForwardMessageRequest(
                    targetRoomId = targetRoomId.checkedResourceId(),
                    clientMessageId = clientMessageId.checkedResourceId()
                )
            )
        }
        // Only 2xx statuses return a MessageDto; every other status throws.
        if (response.status.isSuccess()) {
            return response.body<MessageDto>()
        }
        // Retry-After is in seconds; clamp to 1..60 and convert to milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, 60)
            ?.times(1_000)
        // The error body may be missing or not a MessagingErrorResponse; a failed parse gives a
        // null code, so the status-based exception is still thrown.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // retryAfterMillis is null when Retry-After is absent or not an integer, such as an HTTP
        // date; "0" gives 1000 and "300" gives 60000.
        throw MessagingRemoteException(
            status = response.status,
            code = code,
            retryAfterMillis = retryAfterMillis
        )
    }

    /**
     * A successful delete returns the server's MessageDto rather than nothing.
     */
    suspend fun deleteMessage(
        roomId: String,
        messageId: String
    ): MessageDto {
        val response = client.delete {
            url(
                messagingRestUrl(
                    baseUrl = baseUrl,
                    path = "/chats/${roomId.checkedResourceId()}/messages/${messageId.checkedResourceId()}"
                )
            )
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body<MessageDto>()
        }
        // Retry-After is in seconds; clamp to 1..60 and convert to milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, 60)
            ?.times(1_000)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(
            status = response.status,
            code = code,
            retryAfterMillis = retryAfterMillis
        )
    }

}
