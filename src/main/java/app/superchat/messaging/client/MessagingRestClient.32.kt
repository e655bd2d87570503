package app.superchat.messaging.client

import app.superchat.messaging.domain.PersonalReminderDto
import app.superchat.messaging.domain.PersonalReminderPage
import app.superchat.messaging.domain.UpdateMessageReminderRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.ranges.coerceIn

/**
 * Both calls turn every non-2xx reply into MessagingRemoteException.
 */
class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun personalReminders(limit: Int): PersonalReminderPage {
        // Limits outside 1..100 throw IllegalArgumentException before any request is sent.
        require(limit in 1..100) { "messaging_reminder_limit_invalid" }
        val response =
            client.get(messagingRestUrl(baseUrl, "/reminders")) {
                authenticate()
                parameter("limit", limit)
            }
        if (!response.status.isSuccess()) {
            // Retry-After is sent in seconds; clamp it and convert to milliseconds.
            val retryAfterMillis =
                response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, 60L) * 1000L }
            // Parsing the error body can fail on non-JSON replies. runCatching leaves the code
            // null, so the HTTP status is still reported instead of a parse error.
            val code = response.runCatching { body<MessagingErrorResponse>().code }.getOrNull()
            // For example, "Retry-After: 120" gives 60000 ms and "0" gives 1000 ms. A missing or
            // non-numeric header gives null.
            throw MessagingRemoteException(response.status, code, retryAfterMillis)
        }
        return response.body<PersonalReminderPage>()
    }

    suspend fun updatePersonalReminder(
        reminderId: String,
        request: UpdateMessageReminderRequest,
    ): PersonalReminderDto {
        val response =
            client.put(messagingRestUrl(baseUrl, "/reminders/${checkedResourceId(reminderId)}")) {
                authenticate()
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        if (!response.status.isSuccess()) {
            // Retry-After is sent in seconds; clamp it and convert to milliseconds.
            val retryAfterMillis =
                response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, 60L) * 1000L }
            val code = response.runCatching { body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(response.status, code, retryAfterMillis)
        }
        return response.body<PersonalReminderDto>()
    }
}
