package app.superchat.messaging.client

import app.superchat.messaging.domain.EditMessageRequest
import app.superchat.messaging.domain.MentionDto
import app.superchat.messaging.domain.MessageDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun editMessage(
        roomId: String,
        messageId: String,
        text: String,
        mentions: List<MentionDto>,
    ): MessageDto {
        val response = client.put(messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/messages/${messageId.checkedResourceId()}")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(EditMessageRequest(text = text, mentions = mentions))
        }
        if (response.status.isSuccess()) {
            return response.body<MessageDto>()
        }
        // Retry-After is given in seconds; clamp to 1..60 s and convert to milliseconds.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1_000L)
        // A missing or unreadable error body gives a null code, so the thrown exception still
        // carries the HTTP status.
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // retryAfterMillis is null when the header is absent or not whole seconds, such as an
        // HTTP-date. "120" becomes 60000 and "0" becomes 1000.
        throw MessagingRemoteException(response.status, errorCode, retryAfterMillis)
    }
}
