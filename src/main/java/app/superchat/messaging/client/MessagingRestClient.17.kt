package app.superchat.messaging.client

import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.CallOutcomePage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess
import kotlin.ranges.coerceIn

// The call outcome lookup for one invitation, and the paged call history lookup for a room.
// Both send an authenticated GET, return the decoded body on success, and otherwise throw
// MessagingRemoteException, using the Retry-After header when present.
public class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    public suspend fun callOutcome(
        roomId: String,
        invitationId: String,
    ): CallOutcomeDto {
        // Both ids go through checkedResourceId before being placed in the path.
        val checkedRoomId = checkedResourceId(roomId)
        val checkedInvitationId = checkedResourceId(invitationId)
        val response =
            client.get(
                messagingRestUrl(
                    baseUrl,
                    "/chats/$checkedRoomId/calls/$checkedInvitationId/outcome",
                ),
            ) {
                authenticate()
            }
        if (response.status.isSuccess()) {
            return response.body<CallOutcomeDto>()
        }
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfterMillis =
            response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, 60L) * 1000L }
        // The error body may be missing or may not match MessagingErrorResponse. Any failure to
        // read it leaves code null, so the thrown exception still carries the status.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // retryAfterMillis is null when the header is absent or not a plain number, such as an
        // HTTP date. "0" gives 1000 and "300" gives 60000.
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    public suspend fun roomCallOutcomes(
        roomId: String,
        limit: Int = 50,
        cursor: String? = null,
    ): CallOutcomePage {
        // Checked before any request, so a limit outside 1..100 throws IllegalArgumentException
        // without a network call.
        require(limit in 1..100) { "invalid_call_history_limit" }
        val checkedRoomId = checkedResourceId(roomId)
        val response =
            client.get(messagingRestUrl(baseUrl, "/chats/$checkedRoomId/calls/history")) {
                authenticate()
                parameter("limit", limit)
                // The cursor parameter is sent only when a cursor is given.
                cursor?.let { parameter("cursor", it) }
            }
        if (response.status.isSuccess()) {
            return response.body<CallOutcomePage>()
        }
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfterMillis =
            response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, 60L) * 1000L }
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }
}
