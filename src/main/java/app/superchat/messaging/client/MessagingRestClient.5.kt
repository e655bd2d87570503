package app.superchat.messaging.client

import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.TenantUserPage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

// Client that calls the messaging REST service.
class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun cancelPhoneRecovery(requestId: String): PhoneRecoveryDto {
        val response = client.post(messagingRestUrl(baseUrl, "/admin/admission/recoveries/${checkedResourceId(requestId)}/cancel")) {
            authenticate()
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is read in seconds, clamped to 1..60 and turned into milliseconds
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1_000)
        // A missing or non-JSON error body must not replace the status error with a parse failure,
        // so the code falls back to null.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    suspend fun tenantUsers(limit: Int = 100): TenantUserPage {
        // Checked before any request is sent; only 1..200 is accepted, and the default is 100.
        require(limit in 1..200) { "invalid_tenant_user_limit" }
        val response = client.get(messagingRestUrl(baseUrl, "/admin/tenant/users")) {
            authenticate()
            parameter("limit", limit)
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is read in seconds, clamped to 1..60 and turned into milliseconds
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1_000)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }
}
