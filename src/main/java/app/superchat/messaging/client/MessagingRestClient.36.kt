package app.superchat.messaging.client

import app.superchat.messaging.domain.MessageDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Returns 1 byte to 2 MiB of thumbnail data.
     */
    suspend fun downloadAttachmentThumbnail(attachmentId: String): ByteArray {
        val url = messagingRestUrl(baseUrl, "/attachments/${checkedResourceId(attachmentId)}/thumbnail")
        val response = client.prepareRequest {
            url(url)
            authenticate()
            method = HttpMethod.Get
        }.execute()
        if (response.status.isSuccess()) {
            val channel = response.bodyAsChannel()
            // Read one byte past the 2 MiB limit so an oversized thumbnail is detected.
            val bytes = channel.readRemaining(2_097_152L + 1L).readByteArray()
            // An empty body fails too, not only one over 2 MiB (2,097,152 bytes); getting
            // 2,097,153 bytes back means the body was larger.
            if (bytes.size !in 1..2_097_152) {
                // Cancel the channel before failing so the rest of an oversized body is not left
                // pending.
                channel.cancel(null)
                error("attachment_thumbnail_size_invalid")
            }
            return bytes
        }
        if (response.status.isSuccess()) return response.body<ByteArray>()
        // An error body that can't be parsed gives a null code, so the exception still carries the
        // HTTP status.
        val body = runCatching<MessagingErrorResponse> { response.body() }.getOrNull()
        throw MessagingRemoteException(response.status, body?.code, response.retryAfterMs())
    }

    suspend fun getMessage(roomId: String, messageId: String): MessageDto {
        val url = messagingRestUrl(
            baseUrl,
            "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(messageId)}",
        )
        val response = client.prepareRequest {
            url(url)
            authenticate()
            method = HttpMethod.Get
        }.execute()
        if (response.status.isSuccess()) return response.body()
        val error = runCatching<MessagingErrorResponse> { response.body() }.getOrNull()
        throw MessagingRemoteException(response.status, error?.code, response.retryAfterMs())
    }
}
