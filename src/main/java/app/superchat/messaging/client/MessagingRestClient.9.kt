package app.superchat.messaging.client

import app.superchat.messaging.domain.PhoneDiscoveryPrivacyDto
import app.superchat.messaging.domain.UpdatePhoneDiscoveryPrivacyRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String
) {
    /**
     * Non-2xx responses throw MessagingRemoteException. A date-form Retry-After fails toLongOrNull
     * and gives null; "120" gives 60000.
     */
    suspend fun phoneDiscoveryPrivacy(): PhoneDiscoveryPrivacyDto {
        val res = client.get(messagingRestUrl(baseUrl, "/privacy/phone-discovery")) {
            authenticate()
        }
        if (res.status.isSuccess()) return res.body()
        // Retry-After is read in seconds, clamped to 1..60 and converted to milliseconds
        val retryAfter = res.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1000L)
        // An error body that is missing or in another shape leaves code null, so the status still
        // reaches the caller.
        val code = runCatching { res.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(res.status, code, retryAfter)
    }

    /**
     * Failures throw exactly as in phoneDiscoveryPrivacy.
     */
    suspend fun updatePhoneDiscoveryPrivacy(request: UpdatePhoneDiscoveryPrivacyRequest): PhoneDiscoveryPrivacyDto {
        val res = client.put(messagingRestUrl(baseUrl, "/privacy/phone-discovery")) {
            authenticate()
            // The JSON content type selects how request is encoded.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (res.status.isSuccess()) return res.body()
        // Retry-After is read in seconds, clamped to 1..60 and converted to milliseconds
        val retryAfter = res.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1000L)
        val code = runCatching { res.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(res.status, code, retryAfter)
    }

}
