package app.superchat.messaging.client

import app.superchat.messaging.domain.PushEndpointDto
import app.superchat.messaging.domain.RegisterPushEndpointRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

public class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    suspend fun registerPushEndpoint(request: RegisterPushEndpointRequest): PushEndpointDto {
        val response = client.put(messagingRestUrl(baseUrl, "/push/endpoints/" + checkedResourceId(request.deviceId))) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return if (response.status.isSuccess()) response.body<PushEndpointDto>()
        else {
            // Retry-After is taken in seconds, clamped to 1..60 and turned into milliseconds
            val cooldownMs = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1000)
            // A missing or unparseable error body gives a null code, so the status is still thrown
            // instead of a decoding failure.
            val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(response.status, code, cooldownMs)
        }
    }

    suspend fun disablePushEndpoint(deviceId: String): PushEndpointDto {
        // No body is sent here, yet a success still returns the endpoint decoded from the reply.
        val response = client.delete(messagingRestUrl(baseUrl, "/push/endpoints/" + checkedResourceId(deviceId))) {
            authenticate()
        }
        return if (response.status.isSuccess()) response.body<PushEndpointDto>()
        else {
            // A header of "120" becomes 60000 ms, "0" becomes 1000 ms, and a date or any other
            // non-number leaves cooldownMs null.
            val cooldownMs = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1000)
            val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(response.status, code, cooldownMs)
        }
    }
}
