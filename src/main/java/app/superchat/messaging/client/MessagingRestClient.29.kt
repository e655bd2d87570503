package app.superchat.messaging.client

import app.superchat.messaging.domain.ThreadSubscriptionDto
import app.superchat.messaging.domain.UpdateThreadSubscriptionRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Part of the messaging REST client. This section covers thread subscription
 * requests: reading a thread's subscription and updating it.
 *
 * Members used here but declared in other parts:
 *   private fun HttpRequestBuilder.authenticate()
 */
class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Any non-2xx status throws MessagingRemoteException with the status, the server error code if
     * present, and the retry delay.
     */
    suspend fun threadSubscription(
        roomId: String,
        threadRootMessageId: String,
    ): ThreadSubscriptionDto {
        val response = client.get(
            messagingRestUrl(
                baseUrl,
                "/chats/${roomId.checkedResourceId()}/messages/${threadRootMessageId.checkedResourceId()}/subscription",
            ),
        ) {
            authenticate()
        }
        if (response.status.isSuccess()) return response.body()
        // Only the numeric seconds form of Retry-After is read, so a date value or other text
        // gives null. The seconds are clamped to 1..60 and then converted to milliseconds: "0"
        // becomes 1_000 and "300" becomes 60_000.
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000L)
        // The error body may be empty or not JSON. A parse failure leaves the code null, so the
        // exception still reports the original status.
        val errorCode = runCatching {
            response.body<MessagingErrorResponse>().code
        }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfterMillis)
    }

    suspend fun updateThreadSubscription(
        roomId: String,
        threadRootMessageId: String,
        subscribed: Boolean,
    ): ThreadSubscriptionDto {
        val response = client.put(
            messagingRestUrl(
                baseUrl,
                "/chats/${roomId.checkedResourceId()}/messages/${threadRootMessageId.checkedResourceId()}/subscription",
            ),
        ) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(UpdateThreadSubscriptionRequest(subscribed))
        }
        if (response.status.isSuccess()) return response.body()
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000L)
        val errorCode = runCatching {
            response.body<MessagingErrorResponse>().code
        }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfterMillis)
    }

}
