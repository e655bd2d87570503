package app.superchat.messaging.client

import app.superchat.messaging.domain.ScheduledMessageDto
import app.superchat.messaging.domain.ScheduledMessagePage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * Upper bound in seconds for a server Retry-After. "120" becomes 60_000 ms and "0" becomes 1_000
 * ms. A date-form or non-numeric header gives null.
 */
const val MESSAGING_MAX_RETRY_AFTER_SECONDS = 60L

class MessagingRestClient internal constructor(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun scheduledMessages(roomId: String): ScheduledMessagePage {
        val response = client.get(
            messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/scheduled-messages"),
        ) {
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is read as seconds, clamped and turned into milliseconds.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1_000L)
        // An error body that is absent or not a MessagingErrorResponse yields a null code, so the
        // thrown exception still carries the HTTP status.
        val errorCode = runCatching {
            response.body<MessagingErrorResponse>().code
        }.getOrNull()
        // Every non-2xx status ends here, and this client makes no retry of its own.
        throw MessagingRemoteException(
            status = response.status,
            errorCode = errorCode,
            retryAfterMillis = retryAfterMillis,
        )
    }

    suspend fun cancelScheduledMessage(
        roomId: String,
        scheduledMessageId: String,
    ): ScheduledMessageDto {
        val requestUrl = messagingRestUrl(
            baseUrl,
            "/chats/${checkedResourceId(roomId)}/scheduled-messages/${checkedResourceId(scheduledMessageId)}",
        )
        val response = client.delete {
            method = HttpMethod.Delete
            url(requestUrl)
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is read as seconds, clamped and turned into milliseconds.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1_000L)
        // A failed error-body parse leaves errorCode null instead of replacing the status error.
        val errorCode = runCatching {
            response.body<MessagingErrorResponse>().code
        }.getOrNull()
        throw MessagingRemoteException(
            status = response.status,
            errorCode = errorCode,
            retryAfterMillis = retryAfterMillis,
        )
    }
}
