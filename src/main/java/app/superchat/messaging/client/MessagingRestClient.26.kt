package app.superchat.messaging.client

import app.superchat.messaging.domain.AbortEncryptionPreparationRequest
import app.superchat.messaging.domain.ActivateEncryptionRequest
import app.superchat.messaging.domain.RoomDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlin.ranges.coerceIn

public class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    private inline fun requestBuilder(
        method: HttpMethod,
        path: String,
        block: HttpRequestBuilder.() -> Unit,
    ): HttpRequestBuilder =
        HttpRequestBuilder().apply {
            this.method = method
            url(messagingRestUrl(baseUrl, path))
            authenticate()
            block()
            // Method is set again after the caller's block so the block cannot change the verb
            // passed in.
            this.method = method
        }

    // The encryption activation and abort-preparation calls post a request and either
    // return the updated room or raise a remote error carrying any Retry-After delay.
    public suspend fun activateEncryption(roomId: String, request: ActivateEncryptionRequest?): RoomDto {
        // The room id goes through checkedResourceId before it is placed into the path.
        val response = HttpStatement(requestBuilder(HttpMethod.Post, "/chats/${roomId.checkedResourceId()}/security/e2ee/activate") {
            when (request) {
                null -> {
                    contentType(ContentType.Application.Json)
                    // A null request still sends a JSON content type, with NullBody as the body.
                    setBody(NullBody, typeInfo<ActivateEncryptionRequest>())
                }
                is OutgoingContent -> {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                else -> {
                    contentType(ContentType.Application.Json)
                    setBody(request, typeInfo<ActivateEncryptionRequest>())
                }
            }
        }, client).execute()
        // An error body that cannot be read as MessagingErrorResponse leaves the code null, so the
        // status is still reported.
        if (response.status.isSuccess()) return response.body<RoomDto>()
        // Retry-After seconds, clamped to 1..60, converted to milliseconds
        throw MessagingRemoteException(response.status, response.runCatching { body<MessagingErrorResponse>().code }.getOrNull(), response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1000L))
    }

    public suspend fun abortEncryptionPreparation(roomId: String, request: AbortEncryptionPreparationRequest?): RoomDto {
        val response = HttpStatement(requestBuilder(HttpMethod.Post, "/chats/${roomId.checkedResourceId()}/security/e2ee/abort") {
            when (request) {
                null -> {
                    contentType(ContentType.Application.Json)
                    setBody(NullBody, typeInfo<AbortEncryptionPreparationRequest>())
                }
                is OutgoingContent -> {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                else -> {
                    contentType(ContentType.Application.Json)
                    setBody(request, typeInfo<AbortEncryptionPreparationRequest>())
                }
            }
        }, client).execute()
        if (response.status.isSuccess()) return response.body<RoomDto>()
        // Retry-After of 120 gives 60000 ms and 0 gives 1000 ms. A value that is not a plain
        // integer, such as an HTTP date, gives null.
        throw MessagingRemoteException(response.status, response.runCatching { body<MessagingErrorResponse>().code }.getOrNull(), response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1000L))
    }

}
