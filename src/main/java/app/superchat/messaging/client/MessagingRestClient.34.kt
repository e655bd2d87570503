package app.superchat.messaging.client

import app.superchat.messaging.domain.AttachmentUploadDto
import app.superchat.messaging.domain.CreateAttachmentUploadRequest
import app.superchat.messaging.domain.MessageContractValidation
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.SendMessageRequest
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Each call authenticates and sends a JSON body. The body is decoded only on a 2xx status; any
 * other status is thrown as MessagingRemoteException.
 */
public class MessagingRestClient(
    private val client: io.ktor.client.HttpClient,
    private val baseUrl: String,
) {
    public suspend fun send(roomId: String, request: SendMessageRequest): MessageDto {
        // Validation runs before the request is built, so a failure here surfaces without any
        // network call.
        MessageContractValidation.validate(request)
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/messages")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body<MessageDto>()
        throw response.toMessagingException()
    }

    public suspend fun createAttachmentUpload(
        roomId: String,
        request: CreateAttachmentUploadRequest,
    ): AttachmentUploadDto {
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/attachments")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body<AttachmentUploadDto>()
        throw response.toMessagingException()
    }

    // Retry-After is read as whole seconds, clamped to 1..60 and returned in milliseconds;
    // the error code is null when the error body can't be read.
    private suspend fun io.ktor.client.statement.HttpResponse.toMessagingException(): MessagingRemoteException {
        // For example, "120" becomes 60000 and "0" becomes 1000. An HTTP-date or any other
        // non-numeric value yields null.
        val retryAfterMillis = headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1_000)
        val code = runCatching { body<MessagingErrorResponse>().code }.getOrNull()
        return MessagingRemoteException(status, code, retryAfterMillis)
    }
}
