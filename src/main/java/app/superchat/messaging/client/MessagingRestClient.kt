/*
 * Wraps a Ktor HttpClient with one suspend method per messaging endpoint. Each method builds its
 * URL with messagingRestUrl from baseUrl plus a path, usually adds a bearer Authorization header
 * from the current session, sends the call, and decodes the JSON reply into the DTO named by its
 * return type. Caller ids are passed through checkedResourceId before they go into a URL path, and
 * page limits are checked with require or an explicit throw before any request leaves the client.
 * A non-2xx reply becomes a MessagingRemoteException carrying the HTTP status, the server's error
 * code when the body decodes as MessagingErrorResponse, and any Retry-After delay in milliseconds.
 * That exception is built inline, by the bodyOrThrow, send, retryAfterMs and toRemoteException
 * helpers, or, for uploadAttachment, with a fixed code. sessionProvider is read again on each
 * authenticated request, so a session change applies to the next call without rebuilding the
 * client.
 */
package app.superchat.messaging.client

import app.superchat.messaging.AcknowledgeMlsControlRequest
import app.superchat.messaging.ClaimKeyPackagesRequest
import app.superchat.messaging.ClaimedKeyPackagesResponse
import app.superchat.messaging.DevicePublicBundleDto
import app.superchat.messaging.DeviceRegistryEntryDto
import app.superchat.messaging.DeviceRegistryResponse
import app.superchat.messaging.MessagingSessionDto
import app.superchat.messaging.MlsControlAcknowledgementDto
import app.superchat.messaging.MlsControlInboxPage
import app.superchat.messaging.MlsControlMessageDto
import app.superchat.messaging.PublishMlsControlMessageRequest
import app.superchat.messaging.domain.AbortEncryptionPreparationRequest
import app.superchat.messaging.domain.ActivateEncryptionRequest
import app.superchat.messaging.domain.AddRoomMemberRequest
import app.superchat.messaging.domain.AdmissionInviteDto
import app.superchat.messaging.domain.AdmissionInvitePage
import app.superchat.messaging.domain.AttachmentUploadDto
import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.BlockedUsersResponse
import app.superchat.messaging.domain.CallAction
import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallJoinTicketDto
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.CallOutcomePage
import app.superchat.messaging.domain.CallResponseDto
import app.superchat.messaging.domain.CompleteAttachmentUploadRequest
import app.superchat.messaging.domain.ConfirmEncryptionReadyRequest
import app.superchat.messaging.domain.ContactDiscoveryRequest
import app.superchat.messaging.domain.ContactDiscoveryResponse
import app.superchat.messaging.domain.CreateAdmissionInviteRequest
import app.superchat.messaging.domain.CreateAttachmentUploadRequest
import app.superchat.messaging.domain.CreateMessageReminderRequest
import app.superchat.messaging.domain.CreatePhoneRecoveryRequest
import app.superchat.messaging.domain.CreatePollRequest
import app.superchat.messaging.domain.CreatePrivacyRequest
import app.superchat.messaging.domain.CreateRoomRequest
import app.superchat.messaging.domain.CreateSafetyReportRequest
import app.superchat.messaging.domain.CreatedAdmissionInviteDto
import app.superchat.messaging.domain.DirectoryPage
import app.superchat.messaging.domain.DisappearingMessagePolicyDto
import app.superchat.messaging.domain.EditMessageRequest
import app.superchat.messaging.domain.ForwardMessageRequest
import app.superchat.messaging.domain.MarkDeliveredRequest
import app.superchat.messaging.domain.MarkReadRequest
import app.superchat.messaging.domain.MemberRole
import app.superchat.messaging.domain.MentionDto
import app.superchat.messaging.domain.MessageContractValidation
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.MessagePage
import app.superchat.messaging.domain.MessageSearchPage
import app.superchat.messaging.domain.MessageSearchRequest
import app.superchat.messaging.domain.MessageSearchValidation
import app.superchat.messaging.domain.PendingAttachmentDto
import app.superchat.messaging.domain.PersonalReminderDto
import app.superchat.messaging.domain.PersonalReminderPage
import app.superchat.messaging.domain.PhoneDiscoveryPrivacyDto
import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.PhoneRecoveryPage
import app.superchat.messaging.domain.PrepareEncryptionRequest
import app.superchat.messaging.domain.PrivacyExportDownloadDto
import app.superchat.messaging.domain.PrivacyRequestDto
import app.superchat.messaging.domain.PrivacyRequestPage
import app.superchat.messaging.domain.PushEndpointDto
import app.superchat.messaging.domain.PushEventDto
import app.superchat.messaging.domain.RegisterPushEndpointRequest
import app.superchat.messaging.domain.ReportCallOutcomeRequest
import app.superchat.messaging.domain.RespondCallRequest
import app.superchat.messaging.domain.RoomDetailsDto
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomListResponse
import app.superchat.messaging.domain.RoomMediaFilter
import app.superchat.messaging.domain.RoomMediaPage
import app.superchat.messaging.domain.SafetyReportDto
import app.superchat.messaging.domain.ScheduleMessageRequest
import app.superchat.messaging.domain.ScheduledMessageDto
import app.superchat.messaging.domain.ScheduledMessagePage
import app.superchat.messaging.domain.SendMessageRequest
import app.superchat.messaging.domain.StartCallRequest
import app.superchat.messaging.domain.StatusResponse
import app.superchat.messaging.domain.TenantUserPage
import app.superchat.messaging.domain.ThreadSubscriptionDto
import app.superchat.messaging.domain.ToggleReactionRequest
import app.superchat.messaging.domain.UpdateMessageReminderRequest
import app.superchat.messaging.domain.UpdatePhoneDiscoveryPrivacyRequest
import app.superchat.messaging.domain.UpdatePreferencesRequest
import app.superchat.messaging.domain.UpdateRoomMemberRoleRequest
import app.superchat.messaging.domain.UpdateRoomRequest
import app.superchat.messaging.domain.UpdateThreadSubscriptionRequest
import app.superchat.messaging.domain.VerifyPhoneRecoveryRequest
import app.superchat.messaging.domain.VotePollRequest
import app.superchat.messaging.domain.WebSocketTicketResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.NullBody
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.readRemaining
import kotlin.ranges.coerceIn
import kotlinx.io.readByteArray

/**
 * REST client for the messaging API under `{baseUrl}/api/v1`, from session reads and admission
 * administration to rooms, messages, calls and E2EE control.
 */
class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
    private val sessionProvider: () -> MessagingAuthSession?,
) {

    /**
     * Reads the current session with an authenticated GET on /session. The reified bodyOrThrow
     * helper decodes MessagingSessionDto on a 2xx reply; on any other status it throws before
     * trying to decode the success type.
     */
    suspend fun session(): MessagingSessionDto =
        client.get(messagingRestUrl(baseUrl, "/session")) {
            // authenticate() calls sessionProvider while the request is being built, so this call
            // carries whichever session is current at that moment rather than one captured when
            // the client was constructed.
            authenticate()
        }.bodyOrThrow()

    /**
     * Posts the invite request as JSON to the admin invites endpoint. The parameter is nullable
     * and goes to setBody unchanged, so the client's serialization setup decides what a null
     * becomes on the wire; nothing here replaces it with a default.
     */
    suspend fun createAdmissionInvite(
        request: CreateAdmissionInviteRequest?,
    ): CreatedAdmissionInviteDto =
        client.post {
            method = HttpMethod.Post
            url(messagingRestUrl(baseUrl, "/admin/admission/invites"))
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }.bodyOrThrow()

    // Admission invite calls: listing invites with a limit, and revoking one by id. Both send an
    // authenticated request and turn a failed response into a MessagingRemoteException.
    public suspend fun admissionInvites(limit: Int): AdmissionInvitePage {
        // The limit is checked before any network work. A call with 0 or 201 fails at once with
        // IllegalArgumentException carrying the code string as its message, and the server never
        // sees an out-of-range page size.
        require(limit in 1..200) { "invalid_admission_invite_limit" }
        return client.get(messagingRestUrl(baseUrl, "/admin/admission/invites")) {
            authenticate()
            parameter("limit", limit)
        }.bodyOrThrow()
    }

    /**
     * Revokes one invite with a bodyless authenticated POST. The invitation id goes through
     * checkedResourceId before it is put into the path, so whatever that check enforces applies
     * before a request is built.
     */
    public suspend fun revokeAdmissionInvite(invitationId: String): AdmissionInviteDto =
        client.post(
            messagingRestUrl(baseUrl, "/admin/admission/invites/${checkedResourceId(invitationId)}/revoke"),
        ) {
            authenticate()
        }.bodyOrThrow()

    /**
     * Cria uma recuperação manual de telefone.
     */
    suspend fun createPhoneRecovery(
        request: CreatePhoneRecoveryRequest,
    ): PhoneRecoveryDto {
        // This method writes out the same success-or-throw sequence that bodyOrThrow packages. A
        // 2xx reply decodes PhoneRecoveryDto; any other status falls through to building the
        // exception from the headers and the error body.
        val path = "/admin/admission/recoveries"
        val url = messagingRestUrl(baseUrl, path)
        val response: HttpResponse = client.post(url) {
            authenticate()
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
            ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1000L)
        // The error body is decoded inside runCatching, so an empty, non-JSON or differently
        // shaped body yields a null code. The exception then still reports the real HTTP status
        // instead of surfacing a decoding failure.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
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
        // The default of 50 lies inside 1..200. A caller passing 0, a negative number or more than
        // 200 gets IllegalArgumentException before the GET is sent.
        require(limit in 1..200) { "invalid_phone_recovery_limit" }
        val path = "/admin/admission/recoveries"
        val url = messagingRestUrl(baseUrl, path)
        val response: HttpResponse = client.get(url) {
            authenticate()
            // The limit travels as a query parameter. For example, the default produces limit=50
            // on the recoveries URL, and the same path also serves createPhoneRecovery, which
            // posts to it.
            parameter("limit", limit)
        }
        if (response.status.isSuccess()) {
            return response.body<PhoneRecoveryPage>()
        }

        // Retry-After em segundos, limitado a 1..60 e convertido para milissegundos.
        val retryAfterMs = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1000L)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(
            response.status,
            code,
            retryAfterMs,
        )
    }

    /** Submits the phone-recovery OTP for the given recovery request. */
    suspend fun verifyPhoneRecovery(requestId: String, otp: String): PhoneRecoveryDto {
        // The request id is checked before it becomes a path segment. The OTP is carried only in
        // the JSON body as VerifyPhoneRecoveryRequest and never appears in the URL or its query
        // string.
        val path = "/admin/admission/recoveries/${checkedResourceId(requestId)}/verify"
        // The request is built by hand in an HttpRequestBuilder and run through HttpStatement
        // rather than client.post. The result is the same authenticated JSON POST to the verify
        // path.
        val builder = HttpRequestBuilder().apply {
            method = HttpMethod.Post
            url(messagingRestUrl(baseUrl, path))
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(VerifyPhoneRecoveryRequest(otp = otp))
            method = HttpMethod.Post
        }
        // execute() returns the finished response. On success, body() decodes into
        // PhoneRecoveryDto, the type inferred from the method's declared return type.
        val response = HttpStatement(builder, client).execute()
        if (response.status.isSuccess()) return response.body()
        // Worked example: a header of "120" clamps to 60 and becomes 60000 ms, "0" or "-3" clamps
        // up to 1 and becomes 1000 ms, and an HTTP-date or "1.5" fails toLongOrNull, so no delay
        // is reported.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1_000)
        // Catching Throwable here does the job runCatching does elsewhere. Any failure to read or
        // decode the error body leaves the code null while the status is still thrown.
        val errorCode = try {
            response.body<MessagingErrorResponse>().code
        } catch (_: Throwable) {
            null
        }
        throw MessagingRemoteException(
            status = response.status,
            code = errorCode,
            retryAfterMillis = retryAfterMillis,
        )
    }

    /** Completes the phone recovery for the given recovery request. */
    suspend fun completePhoneRecovery(requestId: String): PhoneRecoveryDto {
        // Completion sends no body at all, only the checked request id in the path and the bearer
        // header. The server's reply is decoded as the updated PhoneRecoveryDto.
        val path = "/admin/admission/recoveries/${checkedResourceId(requestId)}/complete"
        val builder = HttpRequestBuilder().apply {
            method = HttpMethod.Post
            url(messagingRestUrl(baseUrl, path))
            authenticate()
            method = HttpMethod.Post
        }
        val response = HttpStatement(builder, client).execute()
        if (response.status.isSuccess()) return response.body()
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1_000)
        val errorCode = try {
            response.body<MessagingErrorResponse>().code
        } catch (_: Throwable) {
            null
        }
        throw MessagingRemoteException(
            status = response.status,
            code = errorCode,
            retryAfterMillis = retryAfterMillis,
        )
    }

    // Client that calls the messaging REST service.
    suspend fun cancelPhoneRecovery(requestId: String): PhoneRecoveryDto {
        // Cancelling is a bodyless authenticated POST to the recovery's cancel path. Verify,
        // complete and cancel all share the /admin/admission/recoveries/{id} prefix and differ
        // only in the last segment.
        val response = client.post(messagingRestUrl(baseUrl, "/admin/admission/recoveries/${checkedResourceId(requestId)}/cancel")) {
            authenticate()
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is read in seconds, clamped to 1..60 and turned into milliseconds
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1_000)
        // When the error body is missing or malformed, the code is null; the exception is still
        // thrown with the status and the delay computed above.
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    suspend fun tenantUsers(limit: Int = 100): TenantUserPage {
        // The default page size of 100 is inside the accepted 1..200 range. Out-of-range values
        // throw IllegalArgumentException before the tenant users GET is made.
        require(limit in 1..200) { "invalid_tenant_user_limit" }
        val response = client.get(messagingRestUrl(baseUrl, "/admin/tenant/users")) {
            authenticate()
            parameter("limit", limit)
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is read in seconds, clamped to 1..60 and turned into milliseconds
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1_000)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    suspend fun registerPushEndpoint(request: RegisterPushEndpointRequest): PushEndpointDto {
        // The device id inside the request also becomes the path segment, after checkedResourceId.
        // The same request object is sent whole as the JSON body, so the URL and body always name
        // the same device.
        val response = client.put(messagingRestUrl(baseUrl, "/push/endpoints/" + checkedResourceId(request.deviceId))) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The branches are written as an if/else expression. The success side decodes
        // PushEndpointDto explicitly, while the else side never yields a value because it always
        // ends in a throw.
        return if (response.status.isSuccess()) response.body<PushEndpointDto>()
        else {
            // Retry-After is taken in seconds, clamped to 1..60 and turned into milliseconds
            val cooldownMs = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1000)
            // Reading the error code inside runCatching keeps a non-JSON error page from replacing
            // the HTTP status with a deserialization exception.
            val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(response.status, code, cooldownMs)
        }
    }

    /**
     * Disabling uses DELETE on the same per-device path that registerPushEndpoint writes to. The
     * reply is decoded as a PushEndpointDto rather than a bare status.
     */
    suspend fun disablePushEndpoint(deviceId: String): PushEndpointDto {
        val response = client.delete(messagingRestUrl(baseUrl, "/push/endpoints/" + checkedResourceId(deviceId))) {
            authenticate()
        }
        return if (response.status.isSuccess()) response.body<PushEndpointDto>()
        else {
            val cooldownMs = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1000)
            val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(response.status, code, cooldownMs)
        }
    }

    /**
     * Fetches one push event by its checked id. On failure, the status, the optional code and the
     * clamped delay are all computed inline as arguments to the exception constructor.
     */
    suspend fun resolvePushEvent(eventId: String): PushEventDto {
        val response = client.get(messagingRestUrl(baseUrl, "/push/events/${checkedResourceId(eventId)}")) {
            authenticate()
        }
        if (response.status.isSuccess()) return response.body()
        throw MessagingRemoteException(
            response.status,
            runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            // Retry-After seconds, clamped to 1..60 and converted to milliseconds
            response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1_000),
        )
    }

    /**
     * Delegates to the top-level requestWebSocketTicket and reads sessionProvider once for this
     * call. The ticket request therefore uses the same session source as every authenticate()
     * call.
     */
    suspend fun webSocketTicket(): WebSocketTicketResponse = requestWebSocketTicket(client, baseUrl, sessionProvider())

    suspend fun rooms(query: String? = null): RoomListResponse {
        // Surrounding whitespace is trimmed, and a blank result becomes null, so "  team  " is
        // sent as "team" while "   " sends no query at all. The length and control-character check
        // applies only to a non-blank query: 101 characters or an embedded tab fail with
        // IllegalArgumentException before the GET.
        val sanitizedQuery = query?.trim()?.takeIf(String::isNotEmpty)?.also { searchQuery ->
            require(searchQuery.length <= 100 && searchQuery.none(Char::isISOControl)) {
                "invalid_messaging_search"
            }
        }
        val response = client.get(messagingRestUrl(baseUrl, "/chats")) {
            authenticate()
            // The query parameter is attached only when it survived normalization. With a null or
            // blank query, the GET goes to /chats with no parameters.
            sanitizedQuery?.let { parameter("query", it) }
        }
        if (response.status.isSuccess()) return response.body()
        throw MessagingRemoteException(
            response.status,
            runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1_000),
        )
    }

    suspend fun directory(query: String? = null, limit: Int = 50): DirectoryPage {
        // The query is normalized as in rooms(): trimmed, with a blank result becoming null. Here
        // the query check and the limit check both run before the request, and the limit range is
        // 1..100, narrower than the 1..200 of the admin listings.
        val sanitizedQuery = query?.trim()?.takeIf(String::isNotEmpty)
        require(
            sanitizedQuery == null ||
                (sanitizedQuery.length <= 100 && sanitizedQuery.none(Char::isISOControl)),
        ) { "invalid_messaging_directory_search" }
        require(limit in 1..100) { "invalid_messaging_directory_limit" }
        val endpoint: String = messagingRestUrl(baseUrl, "/directory")
        val response: HttpResponse = client.get(endpoint) {
            authenticate()
            sanitizedQuery?.let { parameter("query", it) }
            // limit is always sent and query only when non-blank. For example, directory("  ann ",
            // 20) requests /directory with query=ann and limit=20.
            parameter("limit", limit)
        }
        return if (response.status.isSuccess()) {
            response.body()
        } else {
            // Retry-After is clamped to 1..60 seconds and converted to milliseconds.
            throw MessagingRemoteException(
                response.status,
                runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1000L),
            )
        }
    }

    suspend fun discoverContacts(request: ContactDiscoveryRequest): ContactDiscoveryResponse {
        val requestUrl: String = messagingRestUrl(baseUrl, "/contacts/discover")
        // The caller's discovery request is posted unchanged as JSON. No check is applied to its
        // contents on this side.
        val response: HttpResponse = client.post(requestUrl) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return if (response.status.isSuccess()) {
            response.body()
        } else {
            throw MessagingRemoteException(
                response.status,
                runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1000L),
            )
        }
    }

    /**
     * Reads the caller's phone-discovery privacy setting with an authenticated GET.
     * updatePhoneDiscoveryPrivacy below writes to the same path with PUT.
     */
    suspend fun phoneDiscoveryPrivacy(): PhoneDiscoveryPrivacyDto {
        val res = client.get(messagingRestUrl(baseUrl, "/privacy/phone-discovery")) {
            authenticate()
        }
        if (res.status.isSuccess()) return res.body()
        // Retry-After is read in seconds, clamped to 1..60 and converted to milliseconds
        val retryAfter = res.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()
            ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1000L)
        // The code stays null when the error body is not a decodable MessagingErrorResponse, so
        // the exception still carries the status and any delay.
        val code = runCatching { res.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(res.status, code, retryAfter)
    }

    /**
     * The update is a PUT to the same path the read uses. The reply is the resulting
     * PhoneDiscoveryPrivacyDto, so the caller gets the setting as the server stored it without
     * making a second GET.
     */
    suspend fun updatePhoneDiscoveryPrivacy(request: UpdatePhoneDiscoveryPrivacyRequest): PhoneDiscoveryPrivacyDto {
        val res = client.put(messagingRestUrl(baseUrl, "/privacy/phone-discovery")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (res.status.isSuccess()) return res.body()
        // Retry-After is read in seconds, clamped to 1..60 and converted to milliseconds
        val retryAfter = res.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()
            ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1000L)
        val code = runCatching { res.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(res.status, code, retryAfter)
    }

    /**
     * Lists the caller's blocked users. Error handling comes from bodyOrThrow, so the failure
     * shape matches the longer inline methods.
     */
    suspend fun blockedUsers(): BlockedUsersResponse =
        client.get(messagingRestUrl(baseUrl, "/safety/blocks")) {
            authenticate()
        }.bodyOrThrow()

    /**
     * Blocking is a bodyless PUT on the user's path, and unblocking is a DELETE on the same path.
     * Both address a single resource keyed by the checked user id.
     */
    suspend fun blockUser(userId: String): BlockedUserDto =
        client.put(messagingRestUrl(baseUrl, "/safety/blocks/${checkedResourceId(userId)}")) {
            authenticate()
        }.bodyOrThrow()

    /**
     * Unblocking returns only a StatusResponse, unlike blocking, which returns the BlockedUserDto.
     */
    suspend fun unblockUser(userId: String): StatusResponse = client.delete(messagingRestUrl(baseUrl, "/safety/blocks/${checkedResourceId(userId)}")) {
        authenticate()
    }.bodyOrThrow()

    /**
     * The report request is posted as JSON without local checks. Any failure surfaces through
     * bodyOrThrow as MessagingRemoteException.
     */
    suspend fun createSafetyReport(request: CreateSafetyReportRequest): SafetyReportDto = client.post(messagingRestUrl(baseUrl, "/safety/reports")) {
        authenticate()
        contentType(ContentType.Application.Json)
        setBody(request)
    }.bodyOrThrow()

    // Returns the body on success; otherwise throws with the server's error code (if readable)
    // and the Retry-After delay clamped to 1..60 seconds, in milliseconds.
    private suspend inline fun <reified T> io.ktor.client.statement.HttpResponse.bodyOrThrow(): T {
        // Worked example of the delay passed on: Retry-After "45" gives 45000, "90" gives 60000,
        // and a missing header gives null. On a failure status the body is read only as
        // MessagingErrorResponse, and the success decode below is never reached.
        if (!status.isSuccess()) {
            val code = runCatching { body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(
                status,
                code,
                headers[HttpHeaders.RetryAfter]
                    ?.trim()
                    ?.toLongOrNull()
                    ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
                    ?.times(1000L)
            )
        }
        // T is fixed by the caller's expected return type. Because the function is inline with a
        // reified parameter, T is still known at runtime for Ktor's body() decoding.
        return body()
    }

    /**
     * Lists the caller's privacy requests with an authenticated GET. Failures become
     * MessagingRemoteException through bodyOrThrow.
     */
    public suspend fun privacyRequests(): PrivacyRequestPage =
        client.get(messagingRestUrl(baseUrl, "/privacy/requests")) {
            authenticate()
        }.bodyOrThrow()

    /**
     * Creates a privacy request from a nullable argument, which goes to setBody unchanged. The
     * reply is the created PrivacyRequestDto.
     */
    public suspend fun createPrivacyRequest(
        request: CreatePrivacyRequest?,
    ): PrivacyRequestDto =
        client.post(messagingRestUrl(baseUrl, "/privacy/requests")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }.bodyOrThrow()

    /**
     * Cancels one privacy request by checked id with a bodyless POST. The reply is the request's
     * resulting PrivacyRequestDto.
     */
    suspend fun cancelPrivacyRequest(requestId: String): PrivacyRequestDto {
        val url = messagingRestUrl(baseUrl, "/privacy/requests/${checkedResourceId(requestId)}/cancel")
        val response = client.post(url) {
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is in seconds; clamp to 1..60 and convert to milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()
            ?.let { it.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS) * 1000L }
        // Decoding the error body can fail for a non-JSON response; runCatching turns that into a
        // null code.
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfterMillis)
    }

    /**
     * Fetches the download details for a privacy export by checked request id. This method returns
     * only the decoded PrivacyExportDownloadDto and does not fetch any export content itself.
     */
    suspend fun privacyExportDownload(requestId: String): PrivacyExportDownloadDto {
        val url = messagingRestUrl(baseUrl, "/privacy/requests/${checkedResourceId(requestId)}/download")
        val response = client.get(url) {
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is in seconds; clamp to 1..60 and convert to milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()
            ?.let { it.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS) * 1000L }
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfterMillis)
    }

    /**
     * Creates a room by posting the request as JSON to /chats, the same path rooms() reads with
     * GET.
     */
    public suspend fun createRoom(request: CreateRoomRequest): RoomDto {
        val response = client.post(messagingRestUrl(baseUrl, "/chats")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfter = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1_000)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfter)
    }

    /**
     * Fetches one room's details by checked id. The reply type is RoomDetailsDto, as with
     * updateRoom and the member calls, rather than the RoomDto returned by room creation.
     */
    public suspend fun roomDetails(roomId: String): RoomDetailsDto {
        val response = client.get(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}")) {
            authenticate()
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfter = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1_000)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfter)
    }

    /**
     * Starts a call in a room. The media type always goes in the body, and clientCallId decides
     * which request type is sent.
     */
    suspend fun startCall(roomId: String, media: CallMedia, clientCallId: String?): CallInvitationDto {
        val response = client.post {
            method = HttpMethod.Post
            url(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/calls"))
            authenticate()
            contentType(ContentType.Application.Json)
            // A null clientCallId picks LegacyStartCallRequest, built from media alone, and a
            // non-null one picks StartCallRequest with both values. The client call id is not
            // passed through checkedResourceId.
            if (clientCallId == null) setBody(LegacyStartCallRequest(media = media)) else setBody(StartCallRequest(media = media, clientCallId = clientCallId))
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is taken in seconds, clamped to 1..60 and turned into milliseconds.
        val retryAfterMs = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS) * 1000L }
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMs)
    }

    /**
     * Requests a join ticket for one call invitation with a bodyless POST. Both ids are checked
     * before they are put into the path.
     */
    suspend fun callJoinTicket(roomId: String, invitationId: String): CallJoinTicketDto {
        val response = client.post {
            method = HttpMethod.Post
            url(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/calls/${checkedResourceId(invitationId)}/join-ticket"))
            authenticate()
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is taken in seconds, clamped to 1..60 and turned into milliseconds.
        val retryAfterMs = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS) * 1000L }
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMs)
    }

    // HTTP transport for the messaging REST API.
    suspend fun respondToCall(
        roomId: String,
        invitationId: String,
        action: CallAction,
    ): CallResponseDto {
        // Responds to a call invitation by posting RespondCallRequest wrapping the chosen action.
        // Both path ids are checked first.
        val response = client.post(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/calls/${checkedResourceId(invitationId)}/responses",
            ),
        ) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(RespondCallRequest(action))
        }
        if (response.status.isSuccess()) return response.body()
        val retryAfter: Long? = response
            .headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1000L)
        // response.call.body reads the same response body as response.body does elsewhere, so
        // failures are decoded the same way.
        val code = runCatching { response.call.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfter)
    }

    suspend fun reportCallOutcome(
        roomId: String,
        invitationId: String,
        request: ReportCallOutcomeRequest?,
    ): CallOutcomeDto {
        // Reports a call's outcome with a PUT to the invitation's outcome path. The nullable
        // request is set as the body unchanged, and callOutcome reads the same path back with GET.
        val response = client.put(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/calls/${checkedResourceId(invitationId)}/outcome",
            ),
        ) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body()
        val retryAfter: Long? = response
            .headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1000L)
        val code = runCatching { response.call.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfter)
    }

    // The call outcome lookup for one invitation, and the paged call history lookup for a room.
    // Both send an authenticated GET, return the decoded body on success, and otherwise throw
    // MessagingRemoteException, using the Retry-After header when present.
    public suspend fun callOutcome(
        roomId: String,
        invitationId: String,
    ): CallOutcomeDto {
        // The ids are checked in order before the URL is built. A bad room id fails before the
        // invitation id is looked at, and in either case no request is sent.
        val checkedRoomId = checkedResourceId(roomId)
        val checkedInvitationId = checkedResourceId(invitationId)
        val response =
            client.get(
                messagingRestUrl(
                    baseUrl,
                    "/chats/$checkedRoomId/calls/$checkedInvitationId/outcome",
                ),
            ) {
                authenticate()
            }
        if (response.status.isSuccess()) {
            return response.body<CallOutcomeDto>()
        }
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfterMillis =
            response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS) * 1000L }
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    public suspend fun roomCallOutcomes(
        roomId: String,
        limit: Int = 50,
        cursor: String? = null,
    ): CallOutcomePage {
        // The history limit must be in 1..100. The cursor is attached whenever it is non-null, so
        // unlike roomMedia and messages, an empty string is sent as is rather than dropped.
        require(limit in 1..100) { "invalid_call_history_limit" }
        val checkedRoomId = checkedResourceId(roomId)
        val response =
            client.get(messagingRestUrl(baseUrl, "/chats/$checkedRoomId/calls/history")) {
                authenticate()
                parameter("limit", limit)
                cursor?.let { parameter("cursor", it) }
            }
        if (response.status.isSuccess()) {
            return response.body<CallOutcomePage>()
        }
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds.
        val retryAfterMillis =
            response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS) * 1000L }
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    /**
     * Returns one page of call outcomes, starting at [cursor] when given.
     * [limit] must lie in 1..100.
     */
    suspend fun callOutcomes(limit: Int, cursor: String? = null): CallOutcomePage {
        // Same limit and cursor rules as roomCallOutcomes, but the request targets /calls with no
        // room in the path.
        require(limit in 1..100) { "invalid_call_history_limit" }
        val response = client.get(messagingRestUrl(baseUrl, "/calls")) {
            authenticate()
            parameter("limit", limit)
            cursor?.let { parameter("cursor", it) }
        }
        return if (response.status.isSuccess()) {
            response.body<CallOutcomePage>()
        } else {
            val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
                ?.times(1_000L)
            val code = runCatching {
                response.body<MessagingErrorResponse>().code
            }.getOrNull()
            throw MessagingRemoteException(response.status, code, retryAfterMillis)
        }
    }

    /**
     * One page of a room's attachments and links, newest first, filtered by [filter]; [limit]
     * must lie in 1..100.
     */
    suspend fun roomMedia(
        roomId: String,
        cursor: String? = null,
        limit: Int = 50,
        filter: RoomMediaFilter = RoomMediaFilter.All,
    ): RoomMediaPage {
        // Out-of-range limits fail before the request, with a code string of their own.
        require(limit in 1..100) { "invalid_room_media_limit" }
        val response = client.get(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/media")) {
            authenticate()
            // A blank or empty cursor is dropped, so "" and null both produce a request without
            // the cursor parameter.
            cursor?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
            parameter("limit", limit)
            // The filter is sent as its enum name in lower case, so RoomMediaFilter.All becomes
            // filter=all.
            parameter("filter", filter.name.lowercase())
        }
        if (response.status.isSuccess()) {
            return response.body<RoomMediaPage>()
        }
        val retryAfterMillis =
            response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1_000L)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    /** Updates a room's title and returns the room's details. */
    suspend fun updateRoom(roomId: String, title: String): RoomDetailsDto {
        // Renames a room by sending UpdateRoomRequest with the title. The title is not checked
        // locally, and the reply is the full RoomDetailsDto.
        val response = client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(UpdateRoomRequest(title))
        }
        return if (response.status.isSuccess()) {
            response.body<RoomDetailsDto>()
        } else {
            val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                ?.trim()
                ?.toLongOrNull()
                ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
                ?.times(1_000L)
            val code = runCatching {
                response.body<MessagingErrorResponse>().code
            }.getOrNull()
            throw MessagingRemoteException(response.status, code, retryAfterMillis)
        }
    }

    /**
     * Adds a member through the private send helper, which returns the raw response. bodyOrThrow
     * then decodes the RoomDetailsDto or throws.
     */
    suspend fun addRoomMember(roomId: String, userId: String): RoomDetailsDto =
        send(HttpMethod.Post, "/chats/${checkedResourceId(roomId)}/members", AddRoomMemberRequest(userId))
            .bodyOrThrow()

    /**
     * Changes a member's role with a PUT of UpdateRoomMemberRoleRequest. The user id travels in
     * the body, so only the room id is checked.
     */
    suspend fun updateRoomMemberRole(
        roomId: String,
        userId: String,
        role: MemberRole
    ): RoomDetailsDto =
        send(
            HttpMethod.Put,
            "/chats/${checkedResourceId(roomId)}/members/role",
            UpdateRoomMemberRoleRequest(userId, role)
        ).bodyOrThrow()

    /**
     * Shared builder for authenticated JSON calls. prepareRequest creates a statement and
     * execute() runs it, returning the raw HttpResponse so each caller chooses how to decode it;
     * the reified T lets setBody record the body's exact type.
     */
    private suspend inline fun <reified T : Any> send(
        method: HttpMethod,
        path: String,
        body: T
    ): HttpResponse =
        client.prepareRequest {
            this.method = method
            url(messagingRestUrl(baseUrl, path))
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(body)
        }.execute()

    /**
     * Removal posts to a members/remove path. The body is an AddRoomMemberRequest holding the user
     * id, the same type addRoomMember sends, so the path alone distinguishes the two operations.
     */
    suspend fun removeRoomMember(roomId: String, userId: String): RoomDetailsDto {
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/members/remove")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(AddRoomMemberRequest(userId))
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS) * 1000L }
        // The error body is optional; a missing or malformed one yields no code
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    /**
     * Leaves a room with a bodyless POST. The reply is decoded as the room's RoomDetailsDto.
     */
    suspend fun leaveRoom(roomId: String): RoomDetailsDto {
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/leave")) {
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After in seconds, clamped to 1..60 and converted to milliseconds
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS) * 1000L }
        // The error body is optional; a missing or malformed one yields no code
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    /**
     * Lists the device registry. publishDevice and revokeDevice act on individual entries under
     * the same /devices prefix.
     */
    suspend fun devices(): DeviceRegistryResponse {
        val response = client.get(messagingRestUrl(baseUrl, "/devices")) {
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After in seconds, clamped to 1..60 and turned into milliseconds
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()
            ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1000L)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    /**
     * Publishes a device bundle with a PUT to the path named by the bundle's own checked deviceId.
     * The whole bundle is the JSON body, and the reply is the resulting registry entry.
     */
    suspend fun publishDevice(bundle: DevicePublicBundleDto): DeviceRegistryEntryDto {
        val response = client.put(messagingRestUrl(baseUrl, "/devices/${checkedResourceId(bundle.deviceId)}")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(bundle)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After in seconds, clamped to 1..60 and turned into milliseconds
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()
            ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1000L)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    /**
     * Revokes one device with DELETE on its checked path.
     */
    suspend fun revokeDevice(deviceId: String): DeviceRegistryEntryDto {
        val response = client.delete(messagingRestUrl(baseUrl, "/devices/${checkedResourceId(deviceId)}")) {
            authenticate()
        }
        // Failures are built by the top-level toRemoteException, which gives the same status, code
        // and delay as the inline versions elsewhere.
        if (!response.status.isSuccess()) throw response.toRemoteException()
        return response.body()
    }

    /**
     * Claims key packages for a room on behalf of one requesting device. The POST goes to the
     * room's key-packages/claim path.
     */
    suspend fun claimRoomKeyPackages(
        roomId: String,
        requesterDeviceId: String,
        claimId: String,
    ): ClaimedKeyPackagesResponse {
        // The requester device id and the claim id travel in the JSON body, yet both still go
        // through checkedResourceId while the request is built. A rejected value therefore fails
        // before anything is sent.
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/key-packages/claim")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(
                ClaimKeyPackagesRequest(
                    requesterDeviceId = checkedResourceId(requesterDeviceId),
                    claimId = checkedResourceId(claimId),
                ),
            )
        }
        if (!response.status.isSuccess()) throw response.toRemoteException()
        return response.body()
    }

    /**
     * Sends the E2EE prepare request for a room. The reply is the room's RoomDto rather than the
     * details type.
     */
    suspend fun prepareEncryption(roomId: String, request: PrepareEncryptionRequest): RoomDto {
        val response = client.post("${messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/security/e2ee/prepare")}") {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is given in seconds; it is clamped to 1..60 and turned into milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS) * 1000L }
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    /**
     * Publishes E2EE control messages for a room and returns the list the server sends back.
     */
    suspend fun publishMlsControl(
        roomId: String,
        request: PublishMlsControlMessageRequest,
    ): List<MlsControlMessageDto> {
        val response = client.post("${messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/security/e2ee/control")}") {
            authenticate()
            contentType(ContentType.Application.Json)
            // The body is whatever requireValid returns, evaluated while the builder runs. Any
            // exception it raises therefore comes before network I/O.
            setBody(request.requireValid())
        }
        if (response.status.isSuccess()) return response.body()
        // Retry-After is given in seconds; it is clamped to 1..60 and turned into milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS) * 1000L }
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    suspend fun mlsControlInbox(
        roomId: String,
        deviceId: String,
        afterSequence: Long = 0,
        limit: Int = 100,
    ): MlsControlInboxPage {
        // afterSequence must be zero or more, and the default 0 is the lowest accepted value. A
        // negative sequence throws before the GET.
        require(afterSequence >= 0) { "mls_after_sequence_invalid" }
        require(limit in 1..200) { "mls_control_page_limit_invalid" }
        val response = client.get {
            url(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/security/e2ee/control"))
            authenticate()
            // The device id is checked and sent as a query parameter, not a path segment. For
            // example, mlsControlInbox(r, d, 42) sends deviceId, afterSequence=42 and limit=100.
            parameter("deviceId", checkedResourceId(deviceId))
            parameter("afterSequence", afterSequence)
            parameter("limit", limit)
        }
        if (response.status.isSuccess()) return response.body()
        throw MessagingRemoteException(
            status = response.status,
            code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1_000),
        )
    }

    /**
     * Acknowledges received control messages by posting the request, after requireValid has been
     * applied, to the control/ack path.
     */
    suspend fun acknowledgeMlsControl(
        roomId: String,
        request: AcknowledgeMlsControlRequest,
    ): MlsControlAcknowledgementDto {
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
        throw MessagingRemoteException(
            status = response.status,
            code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                ?.trim()?.toLongOrNull()?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1_000),
        )
    }

    /**
     * Posts ConfirmEncryptionReadyRequest to the room's e2ee/ready path and returns the updated
     * RoomDto.
     */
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
        throw MessagingRemoteException(
            status = response.status,
            code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                ?.trim()?.toLongOrNull()?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1_000),
        )
    }

    /**
     * Builds an authenticated request for activateEncryption and abortEncryptionPreparation
     * without sending it. The caller wraps the builder in an HttpStatement to run it.
     */
    private inline fun requestBuilder(
        method: HttpMethod,
        path: String,
        block: HttpRequestBuilder.() -> Unit,
    ): HttpRequestBuilder =
        HttpRequestBuilder().apply {
            this.method = method
            url(messagingRestUrl(baseUrl, path))
            authenticate()
            // The caller's block runs after the URL and Authorization header are set, so it can
            // add a content type and body or replace those values.
            block()
            // The method is set again after block(), so a block that changes it is overridden and
            // the request always uses the method argument.
            this.method = method
        }

    // The encryption activation and abort-preparation calls post a request and either
    // return the updated room or raise a remote error carrying any Retry-After delay.
    public suspend fun activateEncryption(roomId: String, request: ActivateEncryptionRequest?): RoomDto {
        // The activation request is nullable, and both branches set the same JSON content type.
        val response = HttpStatement(requestBuilder(HttpMethod.Post, "/chats/${checkedResourceId(roomId)}/security/e2ee/activate") {
            when (request) {
                null -> {
                    contentType(ContentType.Application.Json)
                    // A null request is passed as Ktor's NullBody marker together with
                    // ActivateEncryptionRequest type info, so the body is still declared with the
                    // request's type when no value exists.
                    setBody(NullBody, typeInfo<ActivateEncryptionRequest>())
                }
                else -> {
                    contentType(ContentType.Application.Json)
                    setBody(request, typeInfo<ActivateEncryptionRequest>())
                }
            }
        }, client).execute()
        if (response.status.isSuccess()) return response.body<RoomDto>()
        // Retry-After seconds, clamped to 1..60, converted to milliseconds
        throw MessagingRemoteException(response.status, response.runCatching { body<MessagingErrorResponse>().code }.getOrNull(), response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1000L))
    }

    /**
     * Same structure as activateEncryption, but posted to the e2ee/abort path with
     * AbortEncryptionPreparationRequest type info.
     */
    public suspend fun abortEncryptionPreparation(roomId: String, request: AbortEncryptionPreparationRequest?): RoomDto {
        val response = HttpStatement(requestBuilder(HttpMethod.Post, "/chats/${checkedResourceId(roomId)}/security/e2ee/abort") {
            when (request) {
                null -> {
                    contentType(ContentType.Application.Json)
                    // A null abort request is sent as NullBody with the request type info,
                    // mirroring the activation call.
                    setBody(NullBody, typeInfo<AbortEncryptionPreparationRequest>())
                }
                else -> {
                    contentType(ContentType.Application.Json)
                    setBody(request, typeInfo<AbortEncryptionPreparationRequest>())
                }
            }
        }, client).execute()
        if (response.status.isSuccess()) return response.body<RoomDto>()
        throw MessagingRemoteException(response.status, response.runCatching { body<MessagingErrorResponse>().code }.getOrNull(), response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1000L))
    }

    // REST client for the messaging endpoints: the paged message listing and the
    // message scheduling requests. Each builds a request, sends it, and returns the
    // decoded body or throws a remote error carrying the server's code and retry delay.
    suspend fun messages(roomId: String, cursor: String? = null, limit: Int = 50): MessagePage {
        // Page size must be 1..100 with a default of 50. Other values fail before the messages
        // GET.
        require(limit in 1..100) { "invalid_messaging_page_limit" }
        val url = messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/messages")
        val response = client.get(url) {
            authenticate()
            // A blank cursor is dropped like a null one, so messages(room, "  ") asks for the same
            // page as messages(room).
            cursor?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
            parameter("limit", limit)
        }
        // A listing failure carries the REST error code (if the body decodes) and
        // the Retry-After delay, clamped to 1..60 seconds and given in milliseconds.
        if (!response.status.isSuccess()) {
            throw MessagingRemoteException(
                status = response.status,
                code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                    ?.trim()
                    ?.toLongOrNull()
                    ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
                    ?.times(1_000L),
            )
        }
        return response.body()
    }

    /**
     * Schedules a message in a room by posting the request as JSON. The reply is the stored
     * ScheduledMessageDto.
     */
    suspend fun scheduleMessage(roomId: String, request: ScheduleMessageRequest): ScheduledMessageDto {
        val url = messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/scheduled-messages")
        val response = client.post {
            method = HttpMethod.Post
            url(url)
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // A schedule failure carries the REST error code (if the body decodes) and
        // the Retry-After delay, clamped to 1..60 seconds and given in milliseconds.
        if (!response.status.isSuccess()) {
            throw MessagingRemoteException(
                status = response.status,
                code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
                    ?.trim()
                    ?.toLongOrNull()
                    ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
                    ?.times(1_000L),
            )
        }
        return response.body()
    }

    /**
     * Lists a room's scheduled messages. There is no limit or cursor parameter, so the request is
     * just the authenticated GET.
     */
    suspend fun scheduledMessages(roomId: String): ScheduledMessagePage {
        val response = client.get(
            messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/scheduled-messages"),
        ) {
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is read as seconds, clamped and turned into milliseconds.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1_000L)
        val errorCode = runCatching {
            response.body<MessagingErrorResponse>().code
        }.getOrNull()
        throw MessagingRemoteException(
            status = response.status,
            code = errorCode,
            retryAfterMillis = retryAfterMillis,
        )
    }

    /**
     * Cancels one scheduled message with DELETE on its checked path. The reply is the message's
     * resulting ScheduledMessageDto.
     */
    suspend fun cancelScheduledMessage(
        roomId: String,
        scheduledMessageId: String,
    ): ScheduledMessageDto {
        val requestUrl = messagingRestUrl(
            baseUrl,
            "/chats/${checkedResourceId(roomId)}/scheduled-messages/${checkedResourceId(scheduledMessageId)}",
        )
        val response = client.delete {
            method = HttpMethod.Delete
            url(requestUrl)
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is read as seconds, clamped and turned into milliseconds.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1_000L)
        val errorCode = runCatching {
            response.body<MessagingErrorResponse>().code
        }.getOrNull()
        throw MessagingRemoteException(
            status = response.status,
            code = errorCode,
            retryAfterMillis = retryAfterMillis,
        )
    }

    // Thread subscription requests: reading a thread's subscription and updating it.
    suspend fun threadSubscription(
        roomId: String,
        threadRootMessageId: String,
    ): ThreadSubscriptionDto {
        // Reads the caller's subscription for one thread, addressed by room id and the thread
        // root's message id. Both ids are checked before they are put into the path.
        val response = client.get(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(threadRootMessageId)}/subscription",
            ),
        ) {
            authenticate()
        }
        if (response.status.isSuccess()) return response.body()
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1_000L)
        val errorCode = runCatching {
            response.body<MessagingErrorResponse>().code
        }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfterMillis)
    }

    suspend fun updateThreadSubscription(
        roomId: String,
        threadRootMessageId: String,
        subscribed: Boolean,
    ): ThreadSubscriptionDto {
        // Updates the thread subscription with a PUT to the same path the read uses. The body is
        // only the subscribed flag, so repeating the call sends an identical request.
        val response = client.put(
            messagingRestUrl(
                baseUrl,
                "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(threadRootMessageId)}/subscription",
            ),
        ) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(UpdateThreadSubscriptionRequest(subscribed))
        }
        if (response.status.isSuccess()) return response.body()
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1_000L)
        val errorCode = runCatching {
            response.body<MessagingErrorResponse>().code
        }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfterMillis)
    }

    /** Creates a poll in the given chat. */
    suspend fun createPoll(roomId: String, request: CreatePollRequest): MessageDto =
        client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/polls")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }.bodyOrThrow()

    /** Submits a vote on a poll in the given chat. */
    suspend fun votePoll(roomId: String, pollId: String, request: VotePollRequest): MessageDto =
        client.put(
            messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/polls/${checkedResourceId(pollId)}/vote"),
        ) {
            // Votes are sent with PUT to the poll's vote path, and the reply is the updated poll
            // message.
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }.bodyOrThrow()

    // The REST calls that close a poll and create a message reminder, and the shared error
    // handling for them.
    suspend fun createMessageReminder(
        roomId: String,
        messageId: String,
        request: CreateMessageReminderRequest?,
    ): PersonalReminderDto = send<PersonalReminderDto> {
        // Uses the configure-style send helper, so this builder must set the method itself. The
        // nullable reminder request goes to setBody unchanged.
        method = HttpMethod.Post
        url(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(messageId)}/reminder"))
        authenticate()
        contentType(ContentType.Application.Json)
        setBody(request)
    }

    /**
     * Closes a poll with a bodyless POST. The reply is the poll's updated message.
     */
    suspend fun closePoll(roomId: String, pollId: String): MessageDto = send<MessageDto> {
        method = HttpMethod.Post
        url(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/polls/${checkedResourceId(pollId)}/close"))
        authenticate()
    }

    /**
     * Runs an arbitrary request configuration and decodes the reply as T. HttpRequestBuilder
     * defaults to GET, so callers that need another verb set the method inside configure, as both
     * callers above do.
     */
    private suspend inline fun <reified T> send(
        noinline configure: HttpRequestBuilder.() -> Unit,
    ): T {
        val response = client.request(configure)
        if (response.status.isSuccess()) return response.body()
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        // Retry-After is given in seconds; it is clamped to 1..60 and turned into milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1_000)
        throw MessagingRemoteException(response.status, errorCode, retryAfterMillis)
    }

    /**
     * Lists personal reminders. The limit has no default and must be in 1..100.
     */
    suspend fun personalReminders(limit: Int): PersonalReminderPage {
        require(limit in 1..100) { "messaging_reminder_limit_invalid" }
        val response =
            client.get(messagingRestUrl(baseUrl, "/reminders")) {
                authenticate()
                parameter("limit", limit)
            }
        if (!response.status.isSuccess()) {
            // Retry-After is sent in seconds; clamp it and convert to milliseconds.
            val retryAfterMillis =
                response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS) * 1000L }
            // runCatching is called with the response as receiver here. The behavior is the same
            // as elsewhere: a null code when the error body cannot be decoded.
            val code = response.runCatching { body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(response.status, code, retryAfterMillis)
        }
        return response.body<PersonalReminderPage>()
    }

    /**
     * Updates one reminder by checked id with a PUT of the update request.
     */
    suspend fun updatePersonalReminder(
        reminderId: String,
        request: UpdateMessageReminderRequest,
    ): PersonalReminderDto {
        val response =
            client.put(messagingRestUrl(baseUrl, "/reminders/${checkedResourceId(reminderId)}")) {
                authenticate()
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        if (!response.status.isSuccess()) {
            // Retry-After is sent in seconds; clamp it and convert to milliseconds.
            val retryAfterMillis =
                response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS) * 1000L }
            val code = response.runCatching { body<MessagingErrorResponse>().code }.getOrNull()
            throw MessagingRemoteException(response.status, code, retryAfterMillis)
        }
        return response.body<PersonalReminderDto>()
    }

    suspend fun cancelPersonalReminder(
        reminderId: String,
    ): PersonalReminderDto {
        // The reminder id is checked once and reused. An id that the check rejects fails before
        // the DELETE is built.
        val checkedReminderId = checkedResourceId(reminderId)
        val response =
            client.delete(messagingRestUrl(baseUrl, "/reminders/$checkedReminderId")) {
                authenticate()
            }

        if (!response.status.isSuccess()) {
            // Retry-After is given in seconds; clamp to 1..60 and convert to milliseconds.
            val retryAfterMillis =
                response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1000L)
            throw MessagingRemoteException(
                response.status,
                runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                retryAfterMillis,
            )
        }
        return response.body()
    }

    suspend fun searchStandardMessages(
        query: String,
        limit: Int = 50,
    ): MessageSearchPage {
        // The query is normalized before the limit is checked, so a query that normalize rejects
        // fails first, and only the normalized value is sent.
        val checkedQuery = MessageSearchValidation.normalize(query)
        // The limit must be between 1 and MAX_MESSAGE_SEARCH_LIMIT, which is 100. A value outside
        // that range throws IllegalArgumentException, as require would.
        if (limit !in 1..MAX_MESSAGE_SEARCH_LIMIT) {
            throw IllegalArgumentException("messaging_search_limit_invalid")
        }
        // Search is a POST with the query in the JSON body, so the search text never appears in
        // the URL.
        val response =
            client.post(messagingRestUrl(baseUrl, "/search/messages")) {
                authenticate()
                contentType(ContentType.Application.Json)
                setBody(MessageSearchRequest(checkedQuery, limit))
            }
        if (!response.status.isSuccess()) {
            // Retry-After is given in seconds; clamp to 1..60 and convert to milliseconds.
            val retryAfterMillis =
                response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1000L)
            throw MessagingRemoteException(
                response.status,
                runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                retryAfterMillis,
            )
        }
        return response.body()
    }

    /**
     * Sends a message to a room. This public send overload takes a room id and a request, so it is
     * distinct from the two private helpers of the same name.
     */
    public suspend fun send(roomId: String, request: SendMessageRequest): MessageDto {
        // The request is validated before any network call, so a request that fails validation
        // never reaches the server.
        MessageContractValidation.validate(request)
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/messages")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body<MessageDto>()
        throw response.toRemoteException()
    }

    /**
     * Asks the server for an upload grant. The returned AttachmentUploadDto supplies the URL and
     * headers that uploadAttachment uses.
     */
    public suspend fun createAttachmentUpload(
        roomId: String,
        request: CreateAttachmentUploadRequest,
    ): AttachmentUploadDto {
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/attachments")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body<AttachmentUploadDto>()
        throw response.toRemoteException()
    }

    suspend fun uploadAttachment(
        grant: AttachmentUploadDto,
        bytes: ByteArray
    ) {
        // An empty byte array is rejected before any upload is attempted.
        require(bytes.isNotEmpty()) { "attachment_bytes_empty" }
        val uploadUrl = grant.uploadUrl
        // The PUT goes to the grant's uploadUrl as given, not through messagingRestUrl, and
        // without authenticate(). Its only extra headers are the ones listed in
        // grant.requiredHeaders.
        val response = client.put(uploadUrl) {
            grant.requiredHeaders.forEach { (name, value) -> header(name, value) }
            setBody(bytes)
        }
        // Any 2xx status and also 412 Precondition Failed return normally. Every other status
        // throws with the fixed code "attachment_upload_failed", and no Retry-After value is read.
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
        // The attachment id is checked for the path, while the body's
        // CompleteAttachmentUploadRequest carries the id exactly as the caller passed it.
        val response = client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/attachments/${checkedResourceId(attachmentId)}/complete")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(CompleteAttachmentUploadRequest(attachmentId))
        }
        // Retry-After is read in seconds, clamped to 1..60 and passed on in milliseconds.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1000L)
        return if (response.status.isSuccess()) response.body<PendingAttachmentDto>() else throw MessagingRemoteException(
            response.status,
            runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
            retryAfterMillis
        )
    }

    /**
     * Downloads an attachment's content and decodes the whole body as a ByteArray, with the same
     * failure shape as toRemoteException.
     */
    suspend fun downloadAttachment(attachmentId: String): ByteArray {
        val response = client.get(messagingRestUrl(baseUrl, "/attachments/${checkedResourceId(attachmentId)}/content")) {
            authenticate()
        }
        if (!response.status.isSuccess()) throw response.toRemoteException()
        return response.body()
    }

    suspend fun downloadAttachmentThumbnail(attachmentId: String): ByteArray {
        val url = messagingRestUrl(baseUrl, "/attachments/${checkedResourceId(attachmentId)}/thumbnail")
        // Builds and executes the thumbnail GET through prepareRequest, so the body can be read as
        // a channel rather than decoded.
        val response = client.prepareRequest {
            url(url)
            authenticate()
            method = HttpMethod.Get
        }.execute()
        if (response.status.isSuccess()) {
            // Worked example: a thumbnail of exactly 2_097_152 bytes is returned, one of 2_097_153
            // bytes (the most readRemaining takes) is rejected, and an empty body is rejected too.
            // In the rejected cases the channel is cancelled and error() throws
            // IllegalStateException.
            val channel = response.bodyAsChannel()
            // Read one byte past the 2 MiB limit so an oversized thumbnail is detected.
            val bytes = channel.readRemaining(2_097_152L + 1L).readByteArray()
            if (bytes.size !in 1..2_097_152) {
                channel.cancel(null)
                error("attachment_thumbnail_size_invalid")
            }
            return bytes
        }
        if (response.status.isSuccess()) return response.body<ByteArray>()
        // The error body is decoded with an explicit MessagingErrorResponse type. The shared
        // retryAfterMs extension supplies the clamped delay.
        val body = runCatching<MessagingErrorResponse> { response.body() }.getOrNull()
        throw MessagingRemoteException(response.status, body?.code, response.retryAfterMs())
    }

    /**
     * Fetches a single message by room and message id through prepareRequest. It then follows the
     * same decode-or-throw path as the thumbnail download's error branch.
     */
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

    // Retry-After in whole seconds, clamped to 1..60 and converted to milliseconds; null otherwise.
    private fun HttpResponse.retryAfterMs(): Long? =
        headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1_000L)

    // REST calls for messages; non-success responses become MessagingRemoteException.
    suspend fun forwardMessage(
        roomId: String,
        messageId: String,
        targetRoomId: String,
        clientMessageId: String
    ): MessageDto {
        // Forwards a message to another room. The source ids are checked as path segments, and the
        // target room id and client message id are also checked before they go into the body.
        val response = client.post {
            url(
                messagingRestUrl(
                    baseUrl = baseUrl,
                    path = "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(messageId)}/forward"
                )
            )
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(
                ForwardMessageRequest(
                    targetRoomId = checkedResourceId(targetRoomId),
                    clientMessageId = checkedResourceId(clientMessageId)
                )
            )
        }
        if (response.status.isSuccess()) {
            return response.body<MessageDto>()
        }
        // Retry-After is in seconds; clamp to 1..60 and convert to milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1_000)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(
            status = response.status,
            code = code,
            retryAfterMillis = retryAfterMillis
        )
    }

    suspend fun deleteMessage(
        roomId: String,
        messageId: String
    ): MessageDto {
        // Deletes a message with DELETE on its checked path. The server's reply is still decoded
        // as the resulting MessageDto.
        val response = client.delete {
            url(
                messagingRestUrl(
                    baseUrl = baseUrl,
                    path = "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(messageId)}"
                )
            )
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body<MessageDto>()
        }
        // Retry-After is in seconds; clamp to 1..60 and convert to milliseconds.
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1_000)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(
            status = response.status,
            code = code,
            retryAfterMillis = retryAfterMillis
        )
    }

    suspend fun editMessage(
        roomId: String,
        messageId: String,
        text: String,
        mentions: List<MentionDto>,
    ): MessageDto {
        // The edit sends new text and mentions with PUT on the message path. Neither value is
        // checked here.
        val response = client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(messageId)}")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(EditMessageRequest(text = text, mentions = mentions))
        }
        if (response.status.isSuccess()) {
            return response.body<MessageDto>()
        }
        // Retry-After is given in seconds; clamp to 1..60 s and convert to milliseconds.
        val retryAfterMillis = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1_000L)
        val errorCode = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, errorCode, retryAfterMillis)
    }

    /**
     * Sends the emoji with the wanted reacted state instead of a bare toggle. Repeating a call
     * therefore sends an identical body.
     */
    suspend fun toggleReaction(roomId: String, messageId: String, emoji: String, reacted: Boolean): MessageDto {
        val response = client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/messages/${checkedResourceId(messageId)}/reaction")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(ToggleReactionRequest(emoji, reacted))
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is given in seconds; clamp to 1..60 and convert to milliseconds
        val retryAfterMs = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1000L)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMs)
    }

    /**
     * Only the room id goes in the path. The message id travels unchecked in MarkReadRequest, and
     * the reply is a plain StatusResponse.
     */
    suspend fun markRead(roomId: String, messageId: String): StatusResponse {
        val response = client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/read")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(MarkReadRequest(messageId))
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After is given in seconds; clamp to 1..60 and convert to milliseconds
        val retryAfterMs = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)?.times(1000L)
        val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
        throw MessagingRemoteException(response.status, code, retryAfterMs)
    }

    /** Marks [messageId] in the room as delivered. */
    suspend fun markDelivered(roomId: String, messageId: String): StatusResponse =
        client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/delivered")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(MarkDeliveredRequest(messageId))
        }.bodyOrThrow()

    /** Updates the room's preferences; only [muted] is sent. */
    suspend fun updatePreferences(roomId: String, muted: Boolean): RoomDto =
        client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/preferences")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(UpdatePreferencesRequest(muted))
        }.bodyOrThrow()

    /**
     * Reads a room's disappearing-message policy. The update below writes the same DTO type to the
     * same path.
     */
    suspend fun disappearingMessagePolicy(roomId: String): DisappearingMessagePolicyDto {
        val response = client.get(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/disappearing-messages")) {
            authenticate()
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After seconds, clamped to 1..60, converted to milliseconds
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1000L)
        // Catching Throwable keeps an undecodable error body from hiding the status, and leaves
        // the code null.
        val code = try {
            response.body<MessagingErrorResponse>().code
        } catch (_: Throwable) {
            null
        }
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    /**
     * The policy DTO is sent whole as the PUT body, and the server's stored policy is returned.
     */
    suspend fun updateDisappearingMessagePolicy(
        roomId: String,
        policy: DisappearingMessagePolicyDto,
    ): DisappearingMessagePolicyDto {
        val response = client.put(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/disappearing-messages")) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(policy)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Retry-After seconds, clamped to 1..60, converted to milliseconds
        val retryAfterMillis = response.headers["Retry-After"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(1L, MESSAGING_MAX_RETRY_AFTER_SECONDS)
            ?.times(1000L)
        val code = try {
            response.body<MessagingErrorResponse>().code
        } catch (_: Throwable) {
            null
        }
        throw MessagingRemoteException(response.status, code, retryAfterMillis)
    }

    /**
     * Called from each request builder. The provider is invoked every time, and
     * messagingBearerHeader turns its possibly null result into the Authorization value.
     */
    private fun HttpRequestBuilder.authenticate() {
        header(HttpHeaders.Authorization, messagingBearerHeader(sessionProvider()))
    }
}

/**
 * Upper bound for every Retry-After clamp here, so the longest delay any exception carries is 60 ×
 * 1000 = 60000 ms.
 */
const val MESSAGING_MAX_RETRY_AFTER_SECONDS = 60L

// Retry-After is read as seconds, clamped to 1..60 and turned into millis; the error code is optional.
private suspend fun HttpResponse.toRemoteException(): MessagingRemoteException {
    // Worked example: " 30 " trims to 30 and gives 30000 ms, "300" clamps to 60000 ms, and a
    // missing header leaves the delay null.
    val retryAfterMillis = headers[HttpHeaders.RetryAfter]
        ?.trim()
        ?.toLongOrNull()
        ?.coerceIn(1, MESSAGING_MAX_RETRY_AFTER_SECONDS)
        ?.times(1_000L)
    // runCatching turns an empty or non-JSON error body into a null code, so the exception keeps
    // the real status.
    val remoteCode = runCatching { body<MessagingErrorResponse>().code }.getOrNull()
    return MessagingRemoteException(
        status = status,
        code = remoteCode,
        retryAfterMillis = retryAfterMillis,
    )
}

/**
 * Used only by searchStandardMessages, as the top of its accepted limit range.
 */
private const val MAX_MESSAGE_SEARCH_LIMIT = 100

/**
 * Asks for a single-use WebSocket ticket with the session's bearer token. A refusal throws
 * MessagingRemoteException, whose Retry-After the realtime client waits out before trying again.
 */
internal suspend fun requestWebSocketTicket(
    client: HttpClient,
    baseUrl: String,
    session: MessagingAuthSession?,
): WebSocketTicketResponse {
    // This top-level function has no sessionProvider, so the header is set directly from the
    // session argument with the same messagingBearerHeader format that authenticate() uses.
    val response = client.post(messagingRestUrl(baseUrl, "/ws/tickets")) {
        header(HttpHeaders.Authorization, messagingBearerHeader(session))
    }
    // A failure is thrown through toRemoteException before any attempt to decode a ticket, so the
    // caller receives the Retry-After delay in milliseconds.
    if (!response.status.isSuccess()) throw response.toRemoteException()
    return response.body()
}
