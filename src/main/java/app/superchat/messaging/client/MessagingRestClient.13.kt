package app.superchat.messaging.client

import app.superchat.messaging.domain.PrivacyExportDownloadDto
import app.superchat.messaging.domain.PrivacyRequestDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.isSuccess

/**
 * Every request is authenticated, and any non-2xx status is thrown as MessagingRemoteException.
 */
class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun cancelPrivacyRequest(requestId: String): PrivacyRequestDto {
        val url = messagingRestUrl(baseUrl, "/privacy/requests/${requestId.checkedResourceId()}/cancel")
        val response = client.post(url) {
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is in seconds; clamp to 1..60 and convert to milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()
            ?.let { it.coerceIn(1L, 60L) * 1000L }
        // A missing or unreadable error body must not hide the HTTP failure, so any parse error
        // becomes a null code.
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // A Retry-After of "120" gives 60000 ms and "0" gives 1000 ms; a missing or date-form
        // value gives null.
        throw MessagingRemoteException(response.status, errorCode, retryAfterMillis)
    }

    suspend fun privacyExportDownload(requestId: String): PrivacyExportDownloadDto {
        val url = messagingRestUrl(baseUrl, "/privacy/requests/${requestId.checkedResourceId()}/download")
        val response = client.get(url) {
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is in seconds; clamp to 1..60 and convert to milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()
            ?.let { it.coerceIn(1L, 60L) * 1000L }
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfterMillis)
    }
}
