package app.superchat.messaging.client

import app.superchat.messaging.domain.MarkDeliveredRequest
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.StatusResponse
import app.superchat.messaging.domain.UpdatePreferencesRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Both calls throw MessagingRemoteException on any non-2xx status. Its error code is null when the
 * error body isn't a MessagingErrorResponse. An HTTP-date Retry-After gives no delay; "120"
 * becomes 60000 ms and "0" becomes 1000 ms.
 */
class MessagingRestClient(private val client: HttpClient, private val baseUrl: String) {

    /** Marks [messageId] in the room as delivered. */
    suspend fun markDelivered(roomId: String, messageId: String): StatusResponse =
        client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/delivered")) {
            authenticate()
            // The JSON content type lets content negotiation serialize the request object passed
            // to setBody.
            contentType(ContentType.Application.Json)
            setBody(MarkDeliveredRequest(messageId))
        }.bodyOrThrow()

    /** Updates the room's preferences; only [muted] is sent. */
    suspend fun updatePreferences(roomId: String, muted: Boolean): RoomDto =
        client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/preferences")) {
            authenticate()
            // Same JSON content type as markDelivered, so the preferences object is serialized
            // too.
            contentType(ContentType.Application.Json)
            setBody(UpdatePreferencesRequest(muted))
        }.bodyOrThrow()

    // Retry-After is read as seconds, clamped to 1..60 and turned into milliseconds.
    private suspend inline fun <reified T> HttpResponse.bodyOrThrow(): T =
        if (status.isSuccess()) body()
        else throw MessagingRemoteException(
            statusCode = status,
            errorCode = runCatching { body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis = headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, 60L)
                ?.let { it * 1000L },
        )
}
