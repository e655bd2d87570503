package app.superchat.messaging.client

import app.superchat.messaging.domain.DisappearingMessagePolicyDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
    private val sessionProvider: () -> MessagingAuthSession?,
) {
    suspend fun disappearingMessagePolicy(roomId: String): DisappearingMessagePolicyDto {
        val response = client.get(messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/disappearing-messages")) {
            authenticate(this)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After seconds, clamped to 1..60, converted to milliseconds
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1000L)
        // Any failure reading the error body is swallowed so the HTTP status still reaches the
        // caller; code is null when the body is not a MessagingErrorResponse.
        val code = try {
            response.body<MessagingErrorResponse>().code
        } catch (_: Throwable) {
            null
        }
        // retryAfterMillis is null when Retry-After is missing or not whole seconds, e.g. an HTTP
        // date. "120" gives 60000 and "0" gives 1000.
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    suspend fun updateDisappearingMessagePolicy(
        roomId: String,
        policy: DisappearingMessagePolicyDto,
    ): DisappearingMessagePolicyDto {
        val response = client.put(messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/disappearing-messages")) {
            authenticate(this)
            // Set before setBody so the policy is sent as JSON.
            contentType(ContentType.Application.Json)
            setBody(policy)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After seconds, clamped to 1..60, converted to milliseconds
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1000L)
        val code = try {
            response.body<MessagingErrorResponse>().code
        } catch (_: Throwable) {
            null
        }
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    private fun authenticate(builder: HttpRequestBuilder) {
        // The session is read on every request, so each call sends the current token.
        builder.header(HttpHeaders.Authorization, messagingBearerHeader(sessionProvider()))
    }
}
