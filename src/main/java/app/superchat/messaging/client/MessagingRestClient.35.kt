package app.superchat.messaging.client

import app.superchat.messaging.domain.AttachmentUploadDto
import app.superchat.messaging.domain.CompleteAttachmentUploadRequest
import app.superchat.messaging.domain.PendingAttachmentDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String
) {

    suspend fun uploadAttachment(
        grant: AttachmentUploadDto,
        bytes: ByteArray
    ) {
        // Empty content is rejected with IllegalArgumentException before any request is sent.
        require(bytes.isNotEmpty()) { "attachment_bytes_empty" }
        val uploadUrl = grant.uploadUrl
        val response = client.put(uploadUrl) {
            // Only the grant's headers are sent; this request does not call authenticate.
            grant.requiredHeaders.forEach { (name, value) -> header(name, value) }
            setBody(bytes)
        }
        // A 412 response does not throw, so the call returns as if the upload succeeded; every
        // other non-2xx status throws.
        if (!response.status.isSuccess() && response.status != HttpStatusCode.PreconditionFailed) {
            throw MessagingRemoteException(
                response.status,
                "attachment_upload_failed"
            )
        }
    }

    suspend fun completeAttachmentUpload(
        roomId: String,
        attachmentId: String
    ): PendingAttachmentDto {
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${roomId.checkedResourceId()}/attachments/${attachmentId.checkedResourceId()}/complete")) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            setBody(CompleteAttachmentUploadRequest(attachmentId))
        }
        // Retry-After is read in seconds, clamped to 1..60 and passed on in milliseconds.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1000L)
        // For example, "120" becomes 60000, "0" becomes 1000, and a date-form Retry-After becomes
        // null. If the error body does not parse, the code is null rather than a second exception.
        return if (response.status.isSuccess()) response.body<PendingAttachmentDto>() else throw MessagingRemoteException(
            response.status,
            runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis
        )
    }

    suspend fun downloadAttachment(attachmentId: String): ByteArray {
        val response = client.get(messagingRestUrl(baseUrl, "/attachments/${attachmentId.checkedResourceId()}/content")) {
            authenticate(this)
        }
        return response.body()
    }
}
