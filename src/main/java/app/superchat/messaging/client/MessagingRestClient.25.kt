package app.superchat.messaging.client

import app.superchat.messaging.AcknowledgeMlsControlRequest
import app.superchat.messaging.MlsControlAcknowledgementDto
import app.superchat.messaging.domain.ConfirmEncryptionReadyRequest
import app.superchat.messaging.domain.RoomDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal class MessagingRestClient(
    private val client: HttpClient,
    baseUrl: String,
    environmentId: String,
    tokenProvider: MessagingBearerTokenProvider,
    identityProvider: MessagingIdentityProvider
) {
    /**
     * The base URL is checked once here, so each request builds on the checked value.
     */
    private val baseUrl = requireMessagingHttpsUrl(baseUrl, "baseUrl")

    suspend fun acknowledgeMlsControl(
        roomId: String,
        request: AcknowledgeMlsControlRequest,
    ): MlsControlAcknowledgementDto {
        // The room id is checked before it is put into the path.
        val response =
            client.post(
                messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/security/e2ee/control/ack"),
            ) {
                authenticate()
                contentType(ContentType.Application.Json)
                setBody(request.requireValid())
            }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // The Retry-After header is read only as whole seconds, so an HTTP-date gives null.
        // Seconds are clamped to 1..60 and turned into millis, so "120" becomes 60000 and "0"
        // becomes 1000. An error body that fails to parse leaves errorCode null rather than hiding
        // the status.
        throw MessagingRemoteException(
            statusCode = response.status,
            errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                ?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1_000),
        )
    }

    suspend fun confirmEncryptionReady(
        roomId: String,
        request: ConfirmEncryptionReadyRequest,
    ): RoomDto {
        val response =
            client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/security/e2ee/ready")) {
                authenticate()
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Same error-code and Retry-After handling as acknowledgeMlsControl.
        throw MessagingRemoteException(
            statusCode = response.status,
            errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                ?.trim()?.toLongOrNull()?.coerceIn(1, 60)?.times(1_000),
        )
    }
}
