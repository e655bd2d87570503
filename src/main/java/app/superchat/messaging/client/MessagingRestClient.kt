package app.superchat.messaging.client

import app.superchat.messaging.MessagingSessionDto
import app.superchat.messaging.domain.CreateAdmissionInviteRequest
import app.superchat.messaging.domain.CreatedAdmissionInviteDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * REST client for messaging session reads and admission administration.
 */
class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
    private val sessionProvider: () -> MessagingAuthSession?,
) {

    suspend fun session(): MessagingSessionDto =
        client.get(messagingRestUrl(baseUrl, "/session")) {
            authenticate()
        }.requireBody()

    suspend fun createAdmissionInvite(
        request: CreateAdmissionInviteRequest?,
    ): CreatedAdmissionInviteDto =
        client.post {
            method = HttpMethod.Post
            url(messagingRestUrl(baseUrl, "/admin/admission/invites"))
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }.requireBody()

    // Decodes a successful body, otherwise throws with the server's error code and Retry-After (ms, 1..60 s).
    private suspend inline fun <reified T> io.ktor.client.statement.HttpResponse.requireBody(): T {
        if (status.isSuccess()) return body()
        // Only a whole number of seconds parses, so an HTTP-date value gives null. For example,
        // "120" is clamped to 60 and becomes 60_000 ms, and "0" becomes 1_000 ms.
        val retryAfterMs = headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, 60)
            ?.times(1_000)
        // A body that isn't a MessagingErrorResponse leaves the code null, so the failure still
        // throws with the HTTP status instead of a decoding error.
        val code = runCatching { body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(status, code, retryAfterMs)
    }
}
