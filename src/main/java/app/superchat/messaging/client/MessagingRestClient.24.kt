package app.superchat.messaging.client

import app.superchat.messaging.MlsControlInboxPage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.http.isSuccess

// This file is an excerpt of the MessagingRestClient class. It shows the part that
// requests one page of MLS control inbox messages, validates its inputs, and turns
// a failed response into a remote exception.
// Members used here, declared elsewhere in the class:
//   private fun HttpRequestBuilder.authenticate()
class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun mlsControlInbox(
        roomId: String,
        deviceId: String,
        afterSequence: Long = 0,
        limit: Int = 100,
    ): MlsControlInboxPage {
        require(afterSequence >= 0) { "mls_after_sequence_invalid" }
        // Pages hold 1 to 200 messages. Bad input fails here, before any request is sent.
        require(limit in 1..200) { "mls_control_page_limit_invalid" }
        val response = client.get {
            url(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/security/e2ee/control"))
            authenticate()
            parameter("deviceId", checkedResourceId(deviceId))
            parameter("afterSequence", afterSequence)
            parameter("limit", limit)
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is read only as whole seconds, clamped to 1..60 and converted to
        // milliseconds, so "120" gives 60000. Any value that doesn't parse, such as an HTTP-date,
        // gives null. An unparseable error body leaves errorCode null instead of hiding the
        // status.
        throw MessagingRemoteException(
            statusCode = response.status,
            errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1_000),
        )
    }

}
