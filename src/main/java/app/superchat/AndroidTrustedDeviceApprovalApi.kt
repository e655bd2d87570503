/*
 * Sends the trusted-device approval calls to the server's auth endpoints as HTTP POSTs with Ktor.
 * Each public method builds a URL under authBaseUrl and passes it to postBody, which sends a JSON
 * body, or postEmpty, which sends none. Both add a bearer token from sessionProvider through
 * authenticateOidc and map the response through trustedDeviceResult. Only the event, challenge,
 * approve and deny calls carry the device-session header. A 404 becomes TerminalNotFound, other
 * failures throw, and a success decodes the body.
 */
package app.superchat

import app.superchat.messaging.client.MessagingAuthSession
import app.superchat.messaging.client.MessagingRemoteException
import app.superchat.messaging.domain.ApproveTrustedDeviceRequest
import app.superchat.messaging.domain.CompleteTrustedDeviceSessionRequest
import app.superchat.messaging.domain.DenyTrustedDeviceRequest
import app.superchat.messaging.domain.StartTrustedDeviceSessionRequest
import app.superchat.messaging.domain.TrustedDeviceApprovalChallengeDto
import app.superchat.messaging.domain.TrustedDeviceApprovalDto
import app.superchat.messaging.domain.TrustedDeviceAuthEventResolutionDto
import app.superchat.messaging.domain.TrustedDeviceSessionChallengeDto
import app.superchat.messaging.domain.TrustedDeviceSessionTokenDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * sessionProvider is called again on every request, so the next call picks up a session that has
 * changed or expired.
 */
internal class AndroidTrustedDeviceApprovalApi(
    private val client: HttpClient,
    baseUrl: String,
    private val sessionProvider: () -> MessagingAuthSession?,
) : TrustedDeviceApprovalApi {
    /**
     * Whitespace and trailing slashes are stripped first so the path joins with exactly one slash;
     * for example " host// " becomes "host/api/v1/auth".
     */
    private val authBaseUrl = baseUrl.trim().trimEnd('/') + "/api/v1/auth"

    /**
     * Starting and completing a session send no device-session header, because authorization keeps
     * its null default in postBody.
     */
    override suspend fun startDeviceSession(request: StartTrustedDeviceSessionRequest) =
        postBody<StartTrustedDeviceSessionRequest, TrustedDeviceSessionChallengeDto>(
            url = "$authBaseUrl/device-sessions/start",
            request = request,
        )

    override suspend fun completeDeviceSession(request: CompleteTrustedDeviceSessionRequest) =
        postBody<CompleteTrustedDeviceSessionRequest, TrustedDeviceSessionTokenDto>(
            url = "$authBaseUrl/device-sessions/complete",
            request = request,
        )

    /**
     * The id passes through checkedTrustedDeviceId before it is placed in the path, and the POST
     * carries no body.
     */
    override suspend fun resolveAuthEvent(
        authorization: TrustedDeviceSessionAuthorization,
        eventId: String,
    ) = postEmpty<TrustedDeviceAuthEventResolutionDto>(
        url = "$authBaseUrl/trusted-device-events/${eventId.checkedTrustedDeviceId()}/resolve",
        authorization = authorization,
    )

    override suspend fun resolveChallenge(
        authorization: TrustedDeviceSessionAuthorization,
        approvalId: String,
    ) = postEmpty<TrustedDeviceApprovalChallengeDto>(
        url = "$authBaseUrl/trusted-device-approvals/${approvalId.checkedTrustedDeviceId()}/resolve",
        authorization = authorization,
    )

    /**
     * Approve and deny use the same path shape and differ only in the last segment and the request
     * type.
     */
    override suspend fun approve(
        authorization: TrustedDeviceSessionAuthorization,
        approvalId: String,
        request: ApproveTrustedDeviceRequest,
    ) = postBody<ApproveTrustedDeviceRequest, TrustedDeviceApprovalDto>(
        url =
            "$authBaseUrl/trusted-device-approvals/${approvalId.checkedTrustedDeviceId()}/approve",
        request = request,
        authorization = authorization,
    )

    override suspend fun deny(
        authorization: TrustedDeviceSessionAuthorization,
        approvalId: String,
        request: DenyTrustedDeviceRequest,
    ) = postBody<DenyTrustedDeviceRequest, TrustedDeviceApprovalDto>(
        url =
            "$authBaseUrl/trusted-device-approvals/${approvalId.checkedTrustedDeviceId()}/deny",
        request = request,
        authorization = authorization,
    )

    /**
     * Every call carries the OIDC bearer token. The device-session header is added only when an
     * authorization is given.
     */
    private suspend inline fun <reified Request, reified Response> postBody(
        url: String,
        request: Request,
        authorization: TrustedDeviceSessionAuthorization? = null,
    ): TrustedDeviceApiResult<Response> {
        // authenticateOidc runs inside the builder, so a missing or untrusted session throws
        // IllegalArgumentException before anything is sent.
        val response = client.post(url) {
            authenticateOidc()
            authorization?.let { header(DeviceSessionHeader, it.headerValue) }
            // The JSON content type tells the client to serialize the request object as JSON.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return response.trustedDeviceResult()
    }

    private suspend inline fun <reified Response> postEmpty(
        url: String,
        authorization: TrustedDeviceSessionAuthorization,
    ): TrustedDeviceApiResult<Response> {
        val response = client.post(url) {
            authenticateOidc()
            // Unlike postBody, the device-session header is mandatory here, and no content type is
            // set because there is no body.
            header(DeviceSessionHeader, authorization.headerValue)
        }
        return response.trustedDeviceResult()
    }

    private fun HttpRequestBuilder.authenticateOidc() {
        // A session whose trusted flag is false is rejected the same way as no session at all.
        val session = sessionProvider()?.takeIf { it.trusted }
            ?: throw IllegalArgumentException("trusted_messaging_session_required")
        // The token goes into a header, so whitespace and control characters are rejected.
        require(
            session.token.length in 1..16384 &&
                session.token.none { it.isWhitespace() || it.isISOControl() }
        ) { "invalid_messaging_session_token" }
        header("Authorization", "Bearer ${session.token}")
    }

    private suspend inline fun <reified T> HttpResponse.trustedDeviceResult(): TrustedDeviceApiResult<T> =
        when (status) {
            // A 404 comes back as a result rather than an exception, so callers get
            // TerminalNotFound for a missing approval or event.
            HttpStatusCode.NotFound -> TrustedDeviceApiResult.TerminalNotFound
            else -> {
                // Any other non-2xx status, such as 401 or 500, throws MessagingRemoteException,
                // so only success statuses reach body decoding.
                if (!status.isSuccess()) throw MessagingRemoteException(status)
                TrustedDeviceApiResult.Authoritative(body<T>())
            }
        }

    private companion object {
        /**
         * Name of the header that carries TrustedDeviceSessionAuthorization.headerValue.
         */
        const val DeviceSessionHeader = "X-Superchat-Device-Session"
    }
}
