package app.superchat.messaging.client

import app.superchat.messaging.domain.CreatePrivacyRequest
import app.superchat.messaging.domain.PrivacyRequestDto
import app.superchat.messaging.domain.PrivacyRequestPage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

public class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    // Reads the body on success; otherwise throws with the server's error code and Retry-After delay.
    private suspend inline fun <reified T> decode(response: HttpResponse): T {
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is given in seconds; clamp to 1..60 and convert to milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()
            ?.let { it.coerceIn(1L, 60L) * 1000L }
        // An error body that is empty or not in the expected shape must not hide the HTTP status,
        // so a failed parse leaves the code null.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // A Retry-After of 120 becomes 60000 ms, 0 becomes 1000 ms, and a non-numeric value leaves
        // the delay null.
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    public suspend fun privacyRequests(): PrivacyRequestPage = decode(
        client.get(messagingRestUrl(baseUrl, "/privacy/requests")) {
            authenticate()
        },
    )

    public suspend fun createPrivacyRequest(
        request: CreatePrivacyRequest?,
    ): PrivacyRequestDto = decode(
        client.post(messagingRestUrl(baseUrl, "/privacy/requests")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        },
    )
}
