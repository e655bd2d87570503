package app.superchat.messaging.client

import app.superchat.messaging.domain.CreatePhoneRecoveryRequest
import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.PhoneRecoveryPage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Each call builds its URL from baseUrl and authenticates the request before sending.
 */
class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    /**
     * Cria uma recuperação manual de telefone.
     */
    suspend fun createPhoneRecovery(
        request: CreatePhoneRecoveryRequest,
    ): PhoneRecoveryDto {
        val path = "/admin/admission/recoveries"
        val url = messagingRestUrl(baseUrl, path)
        val response: HttpResponse = client.post(url) {
            authenticate(this)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) {
            return response.body<PhoneRecoveryDto>()
        }

        // Retry-After em segundos, limitado a 1..60 e convertido para milissegundos.
        val retryAfterMs = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1000L)
        // The error body may be empty or not match MessagingErrorResponse; a parse failure is
        // swallowed so the exception still carries the status, with code null.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // Any non-success status throws here. With Retry-After "120" this gives 60000 ms, "0"
        // gives 1000, and a missing or non-numeric header gives null.
        throw MessagingRemoteException(
            response.status,
            code,
            retryAfterMs,
        )
    }

    /**
     * Lista uma página de recuperações manuais de telefone.
     */
    suspend fun phoneRecoveries(
        limit: Int = 50,
    ): PhoneRecoveryPage {
        // Limits outside 1..200 throw IllegalArgumentException before any request is sent.
        require(limit in 1..200) { "invalid_phone_recovery_limit" }
        val path = "/admin/admission/recoveries"
        val url = messagingRestUrl(baseUrl, path)
        val response: HttpResponse = client.get(url) {
            authenticate(this)
            parameter("limit", limit)
        }
        if (response.status.isSuccess()) {
            return response.body<PhoneRecoveryPage>()
        }

        // Retry-After em segundos, limitado a 1..60 e convertido para milissegundos.
        val retryAfterMs = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, 60L)
            ?.times(1000L)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(
            response.status,
            code,
            retryAfterMs,
        )
    }

}
