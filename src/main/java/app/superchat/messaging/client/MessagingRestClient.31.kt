package app.superchat.messaging.client

import app.superchat.messaging.domain.CreateMessageReminderRequest
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.PersonalReminderDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// This file shows part of the MessagingRestClient class. It holds the REST calls that close a poll
// and create a message reminder, and the shared error handling for them.
// Used here, declared in other parts:
//   private fun HttpRequestBuilder.authenticate()
class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun createMessageReminder(
        roomId: String,
        messageId: String,
        request: CreateMessageReminderRequest?,
    ): PersonalReminderDto = send<PersonalReminderDto> {
        method = HttpMethod.Post
        // Both ids go through checkedResourceId before being joined into the path.
        url(messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/messages/${messageId.checkedResourceId()}/reminder"))
        authenticate()
        contentType(ContentType.Application.Json)
        setBody(request)
    }

    suspend fun closePoll(roomId: String, pollId: String): MessageDto = send<MessageDto> {
        method = HttpMethod.Post
        url(messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/polls/${pollId.checkedResourceId()}/close"))
        authenticate()
    }

    /**
     * Reified so body<T>() knows the target type; configure is noinline because it is passed on to
     * client.request.
     */
    private suspend inline fun <reified T> send(
        noinline configure: HttpRequestBuilder.() -> Unit,
    ): T {
        val response = client.request(configure)
        if (response.status.isSuccess()) return response.body()
        // A missing or unreadable error body leaves errorCode null, so the HTTP failure is still
        // the exception thrown, not a parse error.
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // Retry-After is given in seconds; it is clamped to 1..60 and turned into milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, 60)
            ?.times(1_000)
        // Every non-2xx status ends here. Retry-After "120" gives 60_000, "0" gives 1_000, and a
        // date-form or absent header gives null.
        throw MessagingRemoteException(response.status, errorCode, retryAfterMillis)
    }

}
