package app.superchat.messaging.client

import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.VerifyPhoneRecoveryRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient internal constructor(
    private val baseUrl: String,
    private val deviceToken: String?,
    private val client: HttpClient,
) {
    /** Submits the phone-recovery OTP for the given recovery request. */
    suspend fun verifyPhoneRecovery(requestId: String, otp: String): PhoneRecoveryDto {
        val path = "/admin/admission/recoveries/${checkedResourceId(requestId)}/verify"
        val builder = HttpRequestBuilder().apply {
            method = HttpMethod.Post
            url(baseUrl.messagingRestUrl(path))
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(VerifyPhoneRecoveryRequest(otp = otp))
            method = HttpMethod.Post
        }
        val response = HttpStatement(builder, client).execute()
        // Only 2xx statuses decode as PhoneRecoveryDto. Every other status ends in
        // MessagingRemoteException.
        if (response.status.isSuccess()) return response.body()
        // Only the delta-seconds form of Retry-After is used; an HTTP-date or other non-numeric
        // value gives null. Seconds are clamped to 1..60 and then converted, so "0" becomes 1_000
        // ms and "120" becomes 60_000 ms.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, 60)
            ?.times(1_000)
        // Any failure decoding the error body, such as a non-JSON reply, gives a null code, so the
        // status still reaches the caller.
        val errorCode = try {
            response.body<MessagingErrorResponse>().code
        } catch (_: Throwable) {
            null
        }
        throw MessagingRemoteException(
            status = response.status,
            errorCode = errorCode,
            retryAfterMillis = retryAfterMillis,
        )
    }

    /** Completes the phone recovery for the given recovery request. */
    suspend fun completePhoneRecovery(requestId: String): PhoneRecoveryDto {
        val path = "/admin/admission/recoveries/${checkedResourceId(requestId)}/complete"
        val builder = HttpRequestBuilder().apply {
            method = HttpMethod.Post
            url(baseUrl.messagingRestUrl(path))
            authenticate()
            method = HttpMethod.Post
        }
        val response = HttpStatement(builder, client).execute()
        if (response.status.isSuccess()) return response.body()
        // Same Retry-After rule as verifyPhoneRecovery: seconds clamped to 1..60, so "90" gives
        // 60_000 ms.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, 60)
            ?.times(1_000)
        // A body that can't be decoded gives a null code, not a second exception.
        val errorCode = try {
            response.body<MessagingErrorResponse>().code
        } catch (_: Throwable) {
            null
        }
        throw MessagingRemoteException(
            status = response.status,
            errorCode = errorCode,
            retryAfterMillis = retryAfterMillis,
        )
    }

}
