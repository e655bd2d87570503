package app.superchat.messaging.client

import app.superchat.messaging.domain.MessageSearchPage
import app.superchat.messaging.domain.MessageSearchRequest
import app.superchat.messaging.domain.MessageSearchValidation
import app.superchat.messaging.domain.PersonalReminderDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun cancelPersonalReminder(
        reminderId: String,
    ): PersonalReminderDto {
        // The id is passed through checkedResourceId before it is placed in the request path.
        val checkedReminderId = checkedResourceId(reminderId)
        val response =
            client.delete(messagingRestUrl(baseUrl, "/reminders/$checkedReminderId")) {
                authenticate()
            }

        // A Retry-After of "120" becomes 60000 ms. A non-numeric value, such as the HTTP-date
        // form, becomes null.
        if (!response.status.isSuccess()) {
            // Retry-After is given in seconds; clamp to 1..60 and convert to milliseconds.
            val retryAfterMillis =
                response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1000L)
            // The error code is read inside runCatching, so an empty or non-JSON error body gives
            // a null code and still raises this exception.
            throw MessagingRemoteException(
                response.status,
                runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                retryAfterMillis,
            )
        }
        return response.body()
    }

    suspend fun searchStandardMessages(
        query: String,
        limit: Int = 50,
    ): MessageSearchPage {
        val checkedQuery = MessageSearchValidation.normalize(query)
        // Limits outside 1..100 are rejected before any request is sent. The default of 50 is
        // within range.
        if (limit !in 1..MAX_MESSAGE_SEARCH_LIMIT) {
            throw IllegalArgumentException("messaging_search_limit_invalid")
        }
        val response =
            client.post(messagingRestUrl(baseUrl, "/search/messages")) {
                authenticate()
                contentType(ContentType.Application.Json)
                setBody(MessageSearchRequest(checkedQuery, limit))
            }
        if (!response.status.isSuccess()) {
            // Retry-After is given in seconds; clamp to 1..60 and convert to milliseconds.
            val retryAfterMillis =
                response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1000L)
            throw MessagingRemoteException(
                response.status,
                runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                retryAfterMillis,
            )
        }
        return response.body()
    }

}

private const val MAX_MESSAGE_SEARCH_LIMIT = 100
