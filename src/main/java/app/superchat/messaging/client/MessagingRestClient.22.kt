package app.superchat.messaging.client

import app.superchat.messaging.ClaimKeyPackagesRequest
import app.superchat.messaging.ClaimedKeyPackagesResponse
import app.superchat.messaging.DeviceRegistryEntryDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun revokeDevice(deviceId: String): DeviceRegistryEntryDto {
        val response = client.delete(messagingRestUrl(baseUrl, "/devices/${checkedResourceId(deviceId)}")) {
            authenticate(this)
        }
        // Failed statuses throw before body() runs, so the DTO is only decoded from a success
        // response.
        if (!response.status.isSuccess()) throw response.toRemoteException()
        return response.body()
    }

    suspend fun claimRoomKeyPackages(
        roomId: String,
        requesterDeviceId: String,
        claimId: String,
    ): ClaimedKeyPackagesResponse {
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/key-packages/claim")) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            setBody(
                ClaimKeyPackagesRequest(
                    requesterDeviceId = checkedResourceId(requesterDeviceId),
                    claimId = checkedResourceId(claimId),
                ),
            )
        }
        if (!response.status.isSuccess()) throw response.toRemoteException()
        return response.body()
    }

}

// Retry-After is read as seconds, clamped to 1..60 and turned into millis; the error code is optional.
private suspend fun HttpResponse.toRemoteException(): MessagingRemoteException {
    // A Retry-After in HTTP-date form fails toLongOrNull and yields null, as a missing header
    // does. Example: "120" becomes 60_000 and "0" becomes 1_000.
    val retryAfterMillis = headers[HttpHeaders.RetryAfter]
        ?.trim()
        ?.toLongOrNull()
        ?.coerceIn(1, 60)
        ?.times(1_000L)
    // An error body that does not decode as MessagingErrorResponse leaves remoteCode null, so the
    // status still reaches the caller.
    val remoteCode = runCatching { body<MessagingErrorResponse>().code }.getOrNull()
    return MessagingRemoteException(
        statusCode = status,
        remoteCode = remoteCode,
        retryAfterMillis = retryAfterMillis,
    )
}
