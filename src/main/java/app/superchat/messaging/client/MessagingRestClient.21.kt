package app.superchat.messaging.client

import app.superchat.messaging.DevicePublicBundleDto
import app.superchat.messaging.DeviceRegistryEntryDto
import app.superchat.messaging.DeviceRegistryResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient internal constructor(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    suspend fun devices(): DeviceRegistryResponse {
        val response = client.get(messagingRestUrl(baseUrl, "/devices")) {
            authenticate(this)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After in seconds, clamped to 1..60 and turned into milliseconds
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()
            ?.coerceIn(1L, 60L)?.times(1000L)
        // Parsing the error body is best-effort. A body that is not a MessagingErrorResponse
        // leaves code null instead of hiding the HTTP status error.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // A missing Retry-After, or one in HTTP-date form, gives a null delay. For example, "120"
        // becomes 60000.
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    suspend fun publishDevice(bundle: DevicePublicBundleDto): DeviceRegistryEntryDto {
        // The device id becomes a path segment, so it goes through checkedResourceId before the
        // URL is built.
        val response = client.put(messagingRestUrl(baseUrl, "/devices/${checkedResourceId(bundle.deviceId)}")) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            setBody(bundle)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After in seconds, clamped to 1..60 and turned into milliseconds
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()
            ?.coerceIn(1L, 60L)?.times(1000L)
        // Same best-effort parse as in devices(). An unreadable body leaves code null.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

}
