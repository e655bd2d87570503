package app.superchat.messaging.client

import app.superchat.messaging.domain.MessagePage
import app.superchat.messaging.domain.ScheduleMessageRequest
import app.superchat.messaging.domain.ScheduledMessageDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.ranges.coerceIn

/**
 * REST client for the messaging endpoints: the paged message listing and the
 * message scheduling requests. Each builds a request, sends it, and returns the
 * decoded body or throws a remote error carrying the server's code and retry delay.
 */
internal class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun messages(roomId: String, cursor: String?, limit: Int): MessagePage {
        // A limit outside 1..100 throws IllegalArgumentException before any request is built or
        // sent.
        require(limit in 1..100) { "invalid_messaging_page_limit" }
        val url = messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/messages")
        val response = client.get(url) {
            authenticate()
            // A null or blank cursor adds no cursor parameter, so the request is sent without one.
            cursor?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
            parameter("limit", limit)
        }
        // A listing failure carries the REST error code (if the body decodes) and
        // the Retry-After delay, clamped to 1..60 seconds and given in milliseconds.
        if (!response.status.isSuccess()) {
            // Only a whole number of seconds is read from Retry-After; any other form, such as a
            // date, leaves the delay null. For example, "0" gives 1000 and "120" gives 60000.
            throw MessagingRemoteException(
                httpStatus = response.status,
                code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                    ?.trim()
                    ?.toLongOrNull()
                    ?.coerceIn(1L, 60L)
                    ?.times(1_000L),
            )
        }
        return response.body()
    }

    suspend fun scheduleMessage(roomId: String, request: ScheduleMessageRequest): ScheduledMessageDto {
        val url = messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/scheduled-messages")
        val response = client.post {
            method = HttpMethod.Post
            url(url)
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // A schedule failure carries the REST error code (if the body decodes) and
        // the Retry-After delay, clamped to 1..60 seconds and given in milliseconds.
        if (!response.status.isSuccess()) {
            // If the error body cannot be decoded, runCatching turns that failure into a null
            // code, so the exception still reports the HTTP status.
            throw MessagingRemoteException(
                httpStatus = response.status,
                code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                    ?.trim()
                    ?.toLongOrNull()
                    ?.coerceIn(1L, 60L)
                    ?.times(1_000L),
            )
        }
        return response.body()
    }

}
