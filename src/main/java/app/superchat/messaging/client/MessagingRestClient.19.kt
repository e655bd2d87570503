package app.superchat.messaging.client

import app.superchat.messaging.domain.AddRoomMemberRequest
import app.superchat.messaging.domain.MemberRole
import app.superchat.messaging.domain.RoomDetailsDto
import app.superchat.messaging.domain.UpdateRoomMemberRoleRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.ranges.coerceIn

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String
) {
    /**
     * The room id is checked before it goes into the URL path. The user id travels in the JSON
     * body.
     */
    suspend fun addRoomMember(roomId: String, userId: String): RoomDetailsDto =
        send(HttpMethod.Post, "/chats/${checkedResourceId(roomId)}/members", AddRoomMemberRequest(userId))
            .bodyOrThrow()

    suspend fun updateRoomMemberRole(
        roomId: String,
        userId: String,
        role: MemberRole
    ): RoomDetailsDto =
        send(
            HttpMethod.Put,
            "/chats/${checkedResourceId(roomId)}/members/role",
            UpdateRoomMemberRoleRequest(userId, role)
        ).bodyOrThrow()

    /**
     * Reified so setBody keeps the body's static type for JSON serialization.
     */
    private suspend inline fun <reified T : Any> send(
        method: HttpMethod,
        path: String,
        body: T
    ): HttpResponse =
        client.prepareRequest {
            this.method = method
            url(messagingRestUrl(baseUrl, path))
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(body)
        }.execute()

    /**
     * Only 2xx responses are decoded as T. Any other status throws MessagingRemoteException.
     */
    private suspend inline fun <reified T : Any> HttpResponse.bodyOrThrow(): T {
        if (status.isSuccess()) {
            return body()
        }
        // Retry-After is given in seconds; clamp to 1..60 and convert to milliseconds.
        val retryAfterMillis = headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.let { it.coerceIn(1L, 60L) * 1000L }
        // Parsing the error body is best effort. A missing or differently shaped body leaves code
        // null, so the exception still carries the HTTP status instead of a parse failure.
        val code = runCatching { body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(status, code, retryAfterMillis)
    }
}
