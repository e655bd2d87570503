package app.superchat.messaging.client

import app.superchat.messaging.domain.CallAction
import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.CallResponseDto
import app.superchat.messaging.domain.ReportCallOutcomeRequest
import app.superchat.messaging.domain.RespondCallRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** HTTP transport for the messaging REST API. */
class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    /**
     * Any non-2xx reply throws MessagingRemoteException instead of returning.
     */
    suspend fun respondToCall(
        roomId: String,
        invitationId: String,
        action: CallAction,
    ): CallResponseDto {
        val response = client.post(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/calls/${checkedResourceId(invitationId)}/responses",
            ),
        ) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(RespondCallRequest(action))
        }
        if (response.status.isSuccess()) return response.body()
        // Only the delay-seconds form of Retry-After is read, so an HTTP-date or other text yields
        // null. Seconds are clamped to 1..60 and turned into milliseconds: "0" gives 1000 and
        // "300" gives 60000.
        val retryAfter: Long? = response
            .headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1000L)
        // A missing or unparsable error body leaves the code null, so the thrown exception still
        // reports the HTTP status.
        val code = runCatching { response.call.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfter)
    }

    suspend fun reportCallOutcome(
        roomId: String,
        invitationId: String,
        request: ReportCallOutcomeRequest?,
    ): CallOutcomeDto {
        val response = client.put(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/calls/${checkedResourceId(invitationId)}/outcome",
            ),
        ) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body()
        // Same Retry-After rules as respondToCall: 1..60 seconds, in milliseconds.
        val retryAfter: Long? = response
            .headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1000L)
        val code = runCatching { response.call.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfter)
    }
}
