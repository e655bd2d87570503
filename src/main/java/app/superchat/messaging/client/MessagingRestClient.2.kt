package app.superchat.messaging.client

import app.superchat.messaging.domain.AdmissionInviteDto
import app.superchat.messaging.domain.AdmissionInvitePage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

// Admission invite calls: listing invites with a limit, and revoking one by id. Both send an
// authenticated request and turn a failed response into a MessagingRemoteException.
public class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    public suspend fun admissionInvites(limit: Int): AdmissionInvitePage {
        // A limit outside 1..200 throws IllegalArgumentException before any request is sent.
        require(limit in 1..200) { "invalid_admission_invite_limit" }
        return client.get(messagingRestUrl(baseUrl, "/admin/admission/invites")) {
            authenticate(this)
            parameter("limit", limit)
        }.messagingBody()
    }

    public suspend fun revokeAdmissionInvite(invitationId: String): AdmissionInviteDto =
        client.post(
            messagingRestUrl(baseUrl, "/admin/admission/invites/${checkedResourceId(invitationId)}/revoke"),
        ) {
            authenticate(this)
        }.messagingBody()

    // On failure the Retry-After header (seconds, clamped to 1..60) is passed on in milliseconds,
    // together with the server's error code when the error body can be read.
    private suspend inline fun <reified T> HttpResponse.messagingBody(): T = if (status.isSuccess()) {
        body()
    } else {
        // A non-numeric Retry-After such as an HTTP date becomes null; "120" is clamped to 60 and
        // passed on as 60000 ms.
        val retryAfterMillis = headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000L)
        // An error body that cannot be parsed leaves the code null, so the exception still carries
        // the HTTP status instead of a parse failure.
        val errorCode = runCatching { body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(status, errorCode, retryAfterMillis)
    }
}
