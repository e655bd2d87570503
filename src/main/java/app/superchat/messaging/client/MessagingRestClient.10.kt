package app.superchat.messaging.client

import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.BlockedUsersResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String
) {

    suspend fun blockedUsers(): BlockedUsersResponse =
        client.get(messagingRestUrl(baseUrl, "/safety/blocks")) {
            authenticate()
        }.receiveMessagingJson()

    suspend fun blockUser(userId: String): BlockedUserDto =
        client.put(messagingRestUrl(baseUrl, "/safety/blocks/${checkedResourceId(userId)}")) {
            authenticate()
        }.receiveMessagingJson()
}

// Decodes a successful body as [T]; otherwise throws a MessagingRemoteException carrying the
// server's error code (when it can be read) and the Retry-After delay in milliseconds.
private suspend inline fun <reified T> HttpResponse.receiveMessagingJson(): T {
    if (status.isSuccess()) {
        return body()
    }
    // Only a whole number of seconds is read, and a date or malformed value gives null. It is
    // clamped to 1–60 s, so "0" becomes 1_000 ms and "300" becomes 60_000 ms.
    val retryAfterMillis = headers["Retry-After"]
        ?.trim()
        ?.toLongOrNull()
        ?.coerceIn(1L, 60L)
        ?.times(1_000L)
    // An unreadable error body leaves the code null instead of replacing the HTTP failure with a
    // parse error.
    val code = runCatching { body<MessagingErrorResponse>().code }.getOrNull()
    throw MessagingRemoteException(status, code, retryAfterMillis)
}
