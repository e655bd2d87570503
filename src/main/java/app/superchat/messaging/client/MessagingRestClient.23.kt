package app.superchat.messaging.client

import app.superchat.messaging.MlsControlMessageDto
import app.superchat.messaging.PublishMlsControlMessageRequest
import app.superchat.messaging.domain.PrepareEncryptionRequest
import app.superchat.messaging.domain.RoomDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {
    suspend fun prepareEncryption(roomId: String, request: PrepareEncryptionRequest): RoomDto {
        val response = httpClient.post("${baseUrl.messagingRestUrl("/chats/${roomId.checkedResourceId()}/security/e2ee/prepare")}") {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is given in seconds; it is clamped to 1..60 and turned into milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, 60L) * 1000L }
        // The error body is read inside runCatching, so a body that is empty or not the expected
        // JSON leaves code null and the HTTP status still reaches the exception.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // A Retry-After of 0 gives 1000 ms and 300 gives 60000 ms; a date value fails toLongOrNull
        // and leaves it null.
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    suspend fun publishMlsControl(
        roomId: String,
        request: PublishMlsControlMessageRequest,
    ): List<MlsControlMessageDto> {
        val response = httpClient.post("${baseUrl.messagingRestUrl("/chats/${roomId.checkedResourceId()}/security/e2ee/control")}") {
            authenticate()
            contentType(ContentType.Application.Json)
            // Only this request goes through requireValid before being sent.
            setBody(request.requireValid())
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is given in seconds; it is clamped to 1..60 and turned into milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, 60L) * 1000L }
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

}
