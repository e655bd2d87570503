// Part of the messaging server stand-in (stubs/) for tests and the start command: the trusted-device auth API under /api/v1/auth.
package app.superchat.stubs

import app.superchat.messaging.domain.ApproveTrustedDeviceRequest
import app.superchat.messaging.domain.CompleteTrustedDeviceSessionRequest
import app.superchat.messaging.domain.DenyTrustedDeviceRequest
import app.superchat.messaging.domain.StartTrustedDeviceApprovalRequest
import app.superchat.messaging.domain.StartTrustedDeviceSessionRequest
import app.superchat.messaging.domain.TrustedDeviceApprovalChallengeDto
import app.superchat.messaging.domain.TrustedDeviceApprovalDto
import app.superchat.messaging.domain.TrustedDeviceApprovalStatus
import app.superchat.messaging.domain.TrustedDeviceApprovalStatusRequest
import app.superchat.messaging.domain.TrustedDeviceAuthEventResolutionDto
import app.superchat.messaging.domain.TrustedDeviceSessionChallengeDto
import app.superchat.messaging.domain.TrustedDeviceSessionTokenDto
import app.superchat.messaging.domain.canonicalTrustedDeviceApprovalPayload
import app.superchat.messaging.domain.canonicalTrustedDeviceSessionPayload
import app.superchat.messaging.resourceIdPattern
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.route

private const val ChallengeSeconds = 300L
private const val DeviceSessionSeconds = 3_600L
private const val DeviceSessionHeader = "X-Superchat-Device-Session"
private const val ApprovalPushType = "trusted_device_login_approval"

internal class DeviceSessionRecord(val userId: String, val challenge: TrustedDeviceSessionChallengeDto) {
    var token: String? = null
    var expiresAt = 0L
}

internal class ApprovalRecord(
    val userId: String,
    val eventId: String,
    val request: StartTrustedDeviceApprovalRequest,
    val challenge: TrustedDeviceApprovalChallengeDto,
) {
    var status = TrustedDeviceApprovalStatus.Pending
    var actionRequestId: String? = null

    fun current(): TrustedDeviceApprovalDto {
        if (status == TrustedDeviceApprovalStatus.Pending && challenge.expiresAtEpochSeconds <= nowSeconds()) {
            status = TrustedDeviceApprovalStatus.Expired
        }
        return TrustedDeviceApprovalDto(challenge.approvalId, challenge.purpose, status, challenge.expiresAtEpochSeconds)
    }
}

internal class TrustedDeviceState {
    val sessions = HashMap<String, DeviceSessionRecord>()
    val approvals = LinkedHashMap<String, ApprovalRecord>()
}

/** The device whose completed session token the request carries in X-Superchat-Device-Session. */
private fun StandIn.sessionDevice(context: RoutingContext, u: User): Device {
    val token = context.call.request.headers[DeviceSessionHeader]
    val session = trusted.sessions.values.firstOrNull { it.userId == u.id && it.token != null && it.token == token && it.expiresAt > nowSeconds() }
        ?: throw StandInError(HttpStatusCode.Unauthorized, "trusted_device_session_required")
    return devices[session.challenge.deviceId]?.takeIf { it.active } ?: throw StandInError(HttpStatusCode.Unauthorized, "trusted_device_session_required")
}

/** Unknown, foreign and no longer pending approvals are 404: the app's TerminalNotFound. */
private fun StandIn.pendingApproval(u: User, approvalId: String): ApprovalRecord =
    trusted.approvals[approvalId]?.takeIf { it.userId == u.id && it.current().status == TrustedDeviceApprovalStatus.Pending }
        ?: notFound("trusted_device_approval_not_found")

private fun StandIn.ownApproval(u: User, approvalId: String): ApprovalRecord =
    trusted.approvals[approvalId]?.takeIf { it.userId == u.id } ?: notFound("trusted_device_approval_not_found")

internal fun Route.trustedDeviceRoutes(s: StandIn) = route("/auth") {
    // A published, unrevoked device of the caller gets a challenge to sign with its device key.
    api(s, HttpMethod.Post, "/device-sessions/start") { u ->
        val request = body<StartTrustedDeviceSessionRequest>()
        require(resourceIdPattern.matches(request.requestId)) { "trusted_device_request_invalid" }
        s.locked {
            s.devices[request.deviceId]?.takeIf { it.userId == u.id && it.active } ?: notFound("trusted_device_not_found")
            val key = u.id + "/" + request.requestId
            s.trusted.sessions[key]?.takeIf { it.challenge.deviceId == request.deviceId }?.let { return@locked it.challenge }
            val challenge = TrustedDeviceSessionChallengeDto(request.requestId, request.deviceId, randomToken(), nowSeconds() + ChallengeSeconds)
            s.trusted.sessions[key] = DeviceSessionRecord(u.id, challenge)
            challenge
        }
    }

    api(s, HttpMethod.Post, "/device-sessions/complete") { u ->
        val request = body<CompleteTrustedDeviceSessionRequest>()
        s.locked {
            val session = s.trusted.sessions[u.id + "/" + request.requestId]?.takeIf { it.challenge.deviceId == request.deviceId }
                ?: notFound("trusted_device_session_not_found")
            if (session.token != null) {
                if (session.token != request.sessionToken) conflict("trusted_device_session_already_completed")
                return@locked TrustedDeviceSessionTokenDto(request.requestId, session.expiresAt)
            }
            if (session.challenge.expiresAtEpochSeconds <= nowSeconds()) notFound("trusted_device_session_expired")
            if (request.sessionToken.length !in 32..256) invalid("trusted_device_session_token_invalid")
            val device = s.devices[request.deviceId]?.takeIf { it.active } ?: notFound("trusted_device_not_found")
            val payload = canonicalTrustedDeviceSessionPayload(s.tenantId, u.id, session.challenge, request.sessionToken)
            if (!verifiedBy(device.bundle.deviceSigningPublicKeyBase64Url, payload, request.signatureBase64Url)) {
                forbidden("trusted_device_signature_invalid")
            }
            session.token = request.sessionToken
            session.expiresAt = nowSeconds() + DeviceSessionSeconds
            TrustedDeviceSessionTokenDto(request.requestId, session.expiresAt)
        }
    }

    // Not called by the app: a new sign-in of the user asks for approval, which is pushed to the user's devices.
    api(s, HttpMethod.Post, "/trusted-device-approvals") { u ->
        val request = body<StartTrustedDeviceApprovalRequest>()
        require(resourceIdPattern.matches(request.requestId)) { "trusted_device_request_invalid" }
        require(request.sessionBinding.isNotBlank() && request.attemptNonce.isNotBlank()) { "trusted_device_binding_invalid" }
        s.locked {
            s.trusted.approvals.values.firstOrNull { it.userId == u.id && it.request.requestId == request.requestId }?.let { return@locked it.current() }
            val challenge = TrustedDeviceApprovalChallengeDto(newId("apr"), request.purpose, randomToken(), nowSeconds() + ChallengeSeconds)
            val record = ApprovalRecord(u.id, newId("tde"), request, challenge)
            s.trusted.approvals[challenge.approvalId] = record
            s.pushEndpoints.values.filter { it.userId == u.id && it.dto.dto.enabled }.forEach {
                s.deliver("fcm", it.dto.installationId, mapOf("version" to "1", "type" to ApprovalPushType, "eventId" to record.eventId))
            }
            record.current()
        }
    }

    // Not called by the app: the asking sign-in polls its approval.
    api(s, HttpMethod.Post, "/trusted-device-approvals/status") { u ->
        val request = body<TrustedDeviceApprovalStatusRequest>()
        s.locked {
            s.ownApproval(u, request.approvalId)
                .takeIf { it.request.sessionBinding == request.sessionBinding && it.request.attemptNonce == request.attemptNonce }
                ?.current() ?: notFound("trusted_device_approval_not_found")
        }
    }

    api(s, HttpMethod.Post, "/trusted-device-events/{eventId}/resolve") { u ->
        s.locked {
            s.sessionDevice(this, u)
            val record = s.trusted.approvals.values.firstOrNull { it.userId == u.id && it.eventId == path("eventId") }
                ?.takeIf { it.current().status == TrustedDeviceApprovalStatus.Pending }
                ?: notFound("trusted_device_event_not_found")
            TrustedDeviceAuthEventResolutionDto(record.eventId, record.challenge.approvalId, record.challenge.purpose, record.challenge.expiresAtEpochSeconds)
        }
    }

    api(s, HttpMethod.Post, "/trusted-device-approvals/{approvalId}/resolve") { u ->
        s.locked {
            s.sessionDevice(this, u)
            s.pendingApproval(u, path("approvalId")).challenge
        }
    }

    // The approving device signs the challenge with its device key; a repeated action replays.
    api(s, HttpMethod.Post, "/trusted-device-approvals/{approvalId}/approve") { u ->
        val request = body<ApproveTrustedDeviceRequest>()
        s.locked {
            val device = s.sessionDevice(this, u)
            val record = s.ownApproval(u, path("approvalId"))
            if (record.actionRequestId == request.actionRequestId && record.status == TrustedDeviceApprovalStatus.Approved) {
                return@locked record.current()
            }
            s.pendingApproval(u, record.challenge.approvalId)
            val payload = canonicalTrustedDeviceApprovalPayload(s.tenantId, u.id, device.bundle.deviceId, record.challenge)
            if (!verifiedBy(device.bundle.deviceSigningPublicKeyBase64Url, payload, request.signatureBase64Url)) {
                forbidden("trusted_device_signature_invalid")
            }
            record.status = TrustedDeviceApprovalStatus.Approved
            record.actionRequestId = request.actionRequestId
            record.current()
        }
    }

    api(s, HttpMethod.Post, "/trusted-device-approvals/{approvalId}/deny") { u ->
        val request = body<DenyTrustedDeviceRequest>()
        s.locked {
            s.sessionDevice(this, u)
            val record = s.ownApproval(u, path("approvalId"))
            if (record.actionRequestId == request.actionRequestId && record.status == TrustedDeviceApprovalStatus.Denied) {
                return@locked record.current()
            }
            s.pendingApproval(u, record.challenge.approvalId)
            record.status = TrustedDeviceApprovalStatus.Denied
            record.actionRequestId = request.actionRequestId
            record.current()
        }
    }
}
