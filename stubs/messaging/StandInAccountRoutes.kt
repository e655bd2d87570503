// Part of the messaging server stand-in (stubs/) for tests and the start command: session, directory, contacts, privacy, safety, push, devices and tenant administration.
package app.superchat.stubs

import app.superchat.messaging.DevicePublicBundleDto
import app.superchat.messaging.DeviceRegistryResponse
import app.superchat.messaging.MessagingSessionDto
import app.superchat.messaging.domain.AdmissionInviteDto
import app.superchat.messaging.domain.AdmissionInvitePage
import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.BlockedUsersResponse
import app.superchat.messaging.domain.ContactDiscoveryMatch
import app.superchat.messaging.domain.ContactDiscoveryRequest
import app.superchat.messaging.domain.ContactDiscoveryResponse
import app.superchat.messaging.domain.CreateAdmissionInviteRequest
import app.superchat.messaging.domain.CreatePhoneRecoveryRequest
import app.superchat.messaging.domain.CreatePrivacyRequest
import app.superchat.messaging.domain.CreateSafetyReportRequest
import app.superchat.messaging.domain.CreatedAdmissionInviteDto
import app.superchat.messaging.domain.DirectoryPage
import app.superchat.messaging.domain.DirectoryUserDto
import app.superchat.messaging.domain.PhoneDiscoveryPrivacyDto
import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.PhoneRecoveryPage
import app.superchat.messaging.domain.PhoneRecoveryStatus
import app.superchat.messaging.domain.PrivacyExportDownloadDto
import app.superchat.messaging.domain.PrivacyRequestDto
import app.superchat.messaging.domain.PrivacyRequestPage
import app.superchat.messaging.domain.PrivacyRequestStatus
import app.superchat.messaging.domain.PrivacyRequestType
import app.superchat.messaging.domain.PushEndpointDto
import app.superchat.messaging.domain.RegisterPushEndpointRequest
import app.superchat.messaging.domain.RoomKind
import app.superchat.messaging.domain.SafetyReportDto
import app.superchat.messaging.domain.SafetyReportIdempotencyKey
import app.superchat.messaging.domain.SafetyReportIdempotencyPayload
import app.superchat.messaging.domain.SafetyReportTargetKind
import app.superchat.messaging.domain.StatusResponse
import app.superchat.messaging.domain.TenantUserDto
import app.superchat.messaging.domain.TenantUserPage
import app.superchat.messaging.domain.TenantUserStatus
import app.superchat.messaging.domain.UpdatePhoneDiscoveryPrivacyRequest
import app.superchat.messaging.domain.VerifyPhoneRecoveryRequest
import app.superchat.messaging.resourceIdPattern
import app.superchat.messaging.server.JcaDeviceBundleVerifier
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

internal class PushEndpointRecord(val dto: PushEndpointDto, val installationId: String)
internal class PrivacyRecord(var dto: PrivacyRequestDto, var artifact: ByteArray? = null, val secret: String = randomToken())
internal class RecoveryRecord(var dto: PhoneRecoveryDto, val newPhone: String, val otp: String, var attempts: Int = 0)

internal class AccountState {
    val reports = LinkedHashMap<Any, Pair<SafetyReportIdempotencyPayload, SafetyReportDto>>()
    val privacy = LinkedHashMap<String, PrivacyRecord>()
    val invites = LinkedHashMap<String, AdmissionInviteDto>()
    val recoveries = LinkedHashMap<String, RecoveryRecord>()
}

private val E164 = Regex("^\\+[1-9][0-9]{6,14}$")
private val ReasonCode = Regex("^[a-z0-9_]{3,64}$")
internal const val RecoveryCoolingSeconds = 60L
private const val RecoveryMaxAttempts = 3

internal fun e164(raw: String): String? =
    raw.filter { it.isDigit() || it == '+' }.let { if (it.startsWith("+")) it else "+$it" }.takeIf(E164::matches)

private fun masked(phone: String) = phone.take(3) + "*".repeat((phone.length - 7).coerceAtLeast(0)) + phone.takeLast(4)

internal fun sha256Base64Url(bytes: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))

/** ECDSA P-256 over SHA-256 with the device's X.509 signing key, as the app's signer makes them. */
internal fun verifiedBy(publicKeyBase64Url: String, payload: ByteArray, signatureBase64Url: String): Boolean = runCatching {
    val decoder = Base64.getUrlDecoder()
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decoder.decode(publicKeyBase64Url)))
    Signature.getInstance("SHA256withECDSA").run {
        initVerify(key)
        update(payload)
        verify(decoder.decode(signatureBase64Url))
    }
}.getOrDefault(false)

internal fun Route.accountRoutes(s: StandIn) {
    api(s, HttpMethod.Get, "/session") { u -> MessagingSessionDto(s.tenantId, u.id, u.displayName, u.roles) }

    api(s, HttpMethod.Get, "/directory") { u ->
        val search = query("query")?.trim()?.lowercase()
        val limit = limit(50, 100)
        s.locked {
            DirectoryPage(
                s.users.values.filter { it.id != u.id }
                    .filter { search == null || search in it.displayName.lowercase() || search in it.id.lowercase() }
                    .take(limit)
                    .map { DirectoryUserDto(it.id, it.displayName) },
            )
        }
    }

    api(s, HttpMethod.Post, "/contacts/discover") { u ->
        val request = body<ContactDiscoveryRequest>()
        require(resourceIdPattern.matches(request.requestId)) { "contact_discovery_request_invalid" }
        require(request.contacts.size in 1..1_000) { "contact_discovery_size_invalid" }
        s.locked {
            s.rateLimit(u, "contacts", 10)
            ContactDiscoveryResponse(
                request.contacts.mapNotNull { candidate ->
                    val phone = e164(candidate.phoneNumber) ?: return@mapNotNull null
                    val found = s.users.values.firstOrNull {
                        it.phone == phone && it.id != u.id && it.discoverable && u.id !in it.blocks
                    } ?: return@mapNotNull null
                    val direct = s.rooms.values.firstOrNull {
                        it.kind == RoomKind.Direct && it.members.keys == setOf(u.id, found.id)
                    }
                    ContactDiscoveryMatch(candidate.lookupId, found.id, found.displayName, direct?.id)
                },
            )
        }
    }

    api(s, HttpMethod.Get, "/privacy/phone-discovery") { u ->
        s.locked { PhoneDiscoveryPrivacyDto(u.discoverable, u.discoverableUpdatedAt) }
    }
    api(s, HttpMethod.Put, "/privacy/phone-discovery") { u ->
        val request = body<UpdatePhoneDiscoveryPrivacyRequest>()
        s.locked {
            u.discoverable = request.discoverable
            u.discoverableUpdatedAt = isoNow()
            PhoneDiscoveryPrivacyDto(u.discoverable, u.discoverableUpdatedAt)
        }
    }

    api(s, HttpMethod.Get, "/safety/blocks") { u ->
        s.locked { BlockedUsersResponse(u.blocks.map { (id, at) -> BlockedUserDto(id, s.nameOf(id), at) }) }
    }
    api(s, HttpMethod.Put, "/safety/blocks/{userId}") { u ->
        s.locked {
            val target = s.user(path("userId"))
            if (target.id == u.id) invalid("messaging_block_self")
            s.rateLimit(u, "block", 30)
            BlockedUserDto(target.id, target.displayName, u.blocks.getOrPut(target.id) { isoNow() })
        }
    }
    api(s, HttpMethod.Delete, "/safety/blocks/{userId}") { u ->
        s.locked {
            u.blocks.remove(path("userId")) ?: notFound("messaging_block_not_found")
            StatusResponse("unblocked")
        }
    }

    api(s, HttpMethod.Post, "/safety/reports") { u -> s.createReport(u, body()) }

    api(s, HttpMethod.Get, "/privacy/requests") { u ->
        s.locked { PrivacyRequestPage(s.account.privacy.values.map { it.dto }.filter { it.requesterUserId == u.id }.reversed()) }
    }
    api(s, HttpMethod.Post, "/privacy/requests") { u ->
        val type = optionalBody<CreatePrivacyRequest>()?.type ?: invalid("privacy_request_type_required")
        s.locked { s.createPrivacyRequest(u, type) }
    }
    api(s, HttpMethod.Post, "/privacy/requests/{requestId}/cancel") { u ->
        s.locked {
            val record = s.privacyRecord(u, path("requestId"))
            if (record.dto.status != PrivacyRequestStatus.Requested && record.dto.status != PrivacyRequestStatus.Ready) {
                conflict("privacy_request_not_cancellable")
            }
            record.artifact = null
            record.dto = record.dto.copy(status = PrivacyRequestStatus.Cancelled, updatedAt = isoNow())
            record.dto
        }
    }
    api(s, HttpMethod.Get, "/privacy/requests/{requestId}/download") { u ->
        s.locked {
            val record = s.privacyRecord(u, path("requestId"))
            val artifact = record.artifact?.takeIf { record.dto.status == PrivacyRequestStatus.Ready }
                ?: conflict("privacy_export_not_ready")
            PrivacyExportDownloadDto(
                url = "https://${MessagingStandIn.ExportHost}/api/v1/privacy/exports/${record.dto.requestId}/${record.secret}",
                expiresAtEpochSeconds = nowSeconds() + 900,
                sha256Base64Url = sha256Base64Url(artifact),
                sizeBytes = artifact.size.toLong(),
            )
        }
    }
    // The download URL itself carries the capability, as a presigned URL would.
    get("/privacy/exports/{requestId}/{secret}") {
        call.answer {
            val artifact = s.locked {
                s.account.privacy[path("requestId")]?.takeIf { it.secret == path("secret") }?.artifact
            } ?: notFound("privacy_export_not_found")
            call.respondBytes(artifact, ContentType.Application.Json)
        }
    }

    api(s, HttpMethod.Put, "/push/endpoints/{deviceId}") { u ->
        val request = body<RegisterPushEndpointRequest>()
        if (request.deviceId != path("deviceId")) invalid("push_device_mismatch")
        require(request.installationId.length in 1..4_096 && request.installationId.none(Char::isWhitespace)) {
            "push_installation_invalid"
        }
        s.locked {
            val owner = s.pushEndpoints[request.deviceId]?.userId ?: s.devices[request.deviceId]?.userId
            if (owner != null && owner != u.id) forbidden("push_device_not_owned")
            val endpoint = PushEndpointDto(request.deviceId, request.provider, enabled = true, previewEnabled = request.previewEnabled)
            s.pushEndpoints[request.deviceId] = Owned(u.id, PushEndpointRecord(endpoint, request.installationId))
            endpoint
        }
    }
    api(s, HttpMethod.Delete, "/push/endpoints/{deviceId}") { u ->
        s.locked {
            val record = s.pushEndpoints[path("deviceId")]?.takeIf { it.userId == u.id } ?: notFound("push_endpoint_not_found")
            record.dto = PushEndpointRecord(record.dto.dto.copy(enabled = false), record.dto.installationId)
            record.dto.dto
        }
    }
    api(s, HttpMethod.Get, "/push/events/{eventId}") { u ->
        s.locked { s.pushEvents[path("eventId")]?.takeIf { it.userId == u.id }?.dto ?: notFound("push_event_not_found") }
    }

    api(s, HttpMethod.Get, "/devices") { u ->
        s.locked { DeviceRegistryResponse(s.devices.values.filter { it.userId == u.id }.map { it.entry() }) }
    }
    api(s, HttpMethod.Put, "/devices/{deviceId}") { u ->
        val bundle = body<DevicePublicBundleDto>()
        if (bundle.deviceId != path("deviceId")) invalid("device_id_mismatch")
        if (bundle.userId != u.id) forbidden("device_user_mismatch")
        bundle.requireValid(nowSeconds())
        if (!JcaDeviceBundleVerifier().verify(s.tenantId, bundle)) {
            invalid("device_bundle_signature_invalid")
        }
        s.locked {
            val device = s.devices.getOrPut(bundle.deviceId) { Device(u.id, bundle) }
            if (device.userId != u.id) forbidden("device_not_owned")
            if (device.revokedAt != null) conflict("device_revoked")
            if (device.bundle.deviceSigningPublicKeyBase64Url != bundle.deviceSigningPublicKeyBase64Url) conflict("device_signing_key_changed")
            device.bundle = bundle
            if (device.keyPackages.none { it.keyPackageId == bundle.keyPackageId }) device.keyPackages.addLast(bundle)
            device.entry()
        }
    }
    api(s, HttpMethod.Delete, "/devices/{deviceId}") { u ->
        s.locked {
            val device = s.devices[path("deviceId")]?.takeIf { it.userId == u.id } ?: notFound("device_not_found")
            s.revoke(device)
            device.entry()
        }
    }

    adminRoutes(s)
}

internal fun StandIn.revoke(device: Device) {
    if (device.revokedAt == null) device.revokedAt = nowSeconds()
    device.keyPackages.clear()
    pushEndpoints[device.bundle.deviceId]?.let { it.dto = PushEndpointRecord(it.dto.dto.copy(enabled = false), it.dto.installationId) }
}

private suspend fun StandIn.createReport(u: User, request: CreateSafetyReportRequest): SafetyReportDto = locked {
    rateLimit(u, "report", 20)
    val target = user(request.targetUserId)
    if (target.id == u.id) invalid("safety_report_self")
    require(request.contextMessageIds.size <= 20) { "safety_report_context_invalid" }
    val room = request.roomId?.let { room(it, u) }
    if (request.targetKind == SafetyReportTargetKind.Message) {
        val message = message(room ?: invalid("safety_report_room_required"), request.messageId ?: invalid("safety_report_message_required"))
        if (message.authorId != target.id) invalid("safety_report_target_mismatch")
    }
    request.contextMessageIds.forEach { message(room ?: invalid("safety_report_room_required"), it) }
    val payload = SafetyReportIdempotencyPayload(
        request.category, request.targetKind, request.targetUserId, request.roomId, request.messageId, request.contextMessageIds, null,
    )
    val key: Any = request.clientReportId?.let { SafetyReportIdempotencyKey(tenantId, u.id, it) } ?: Any()
    account.reports[key]?.let { (earlier, report) ->
        if (earlier != payload) conflict("safety_report_idempotency_conflict")
        return@locked report
    }
    val report = SafetyReportDto(
        newId("rpt"), request.category, request.targetKind, target.id, request.roomId, request.messageId, createdAt = isoNow(),
    )
    account.reports[key] = payload to report
    report
}

private fun StandIn.privacyRecord(u: User, requestId: String): PrivacyRecord =
    account.privacy[requestId]?.takeIf { it.dto.requesterUserId == u.id } ?: notFound("privacy_request_not_found")

/**
 * An export is computed at once (profile, rooms and own messages as the user sees them) and is
 * ready to download; an account deletion waits seven days, cancellable until then.
 */
private fun StandIn.createPrivacyRequest(u: User, type: PrivacyRequestType): PrivacyRequestDto {
    val open = setOf(PrivacyRequestStatus.Requested, PrivacyRequestStatus.Processing, PrivacyRequestStatus.Ready)
    if (account.privacy.values.any { it.dto.requesterUserId == u.id && it.dto.type == type && it.dto.status in open }) {
        conflict("privacy_request_already_open")
    }
    val now = isoNow()
    val record = PrivacyRecord(PrivacyRequestDto(newId("prv"), u.id, type, PrivacyRequestStatus.Requested, now, now))
    if (type == PrivacyRequestType.DataExport) {
        val memberRooms = rooms.values.filter { u.id in it.members }
        val artifact = buildJsonObject {
            put("tenantId", tenantId)
            put("userId", u.id)
            put("displayName", u.displayName)
            put("phoneNumber", u.phone)
            put("exportedAt", now)
            put("rooms", standInJson.encodeToJsonElement(memberRooms.map { roomDto(it, u.id) }))
            put("messages", standInJson.encodeToJsonElement(memberRooms.flatMap { it.messages }.filter { it.authorId == u.id }.map { dto(it, u.id) }))
        }.toString().encodeToByteArray()
        record.artifact = artifact
        record.dto = record.dto.copy(
            status = PrivacyRequestStatus.Ready,
            artifactSha256Base64Url = sha256Base64Url(artifact),
            artifactSizeBytes = artifact.size.toLong(),
        )
    } else {
        record.dto = record.dto.copy(executeAfterEpochSeconds = nowSeconds() + 7 * 86_400)
    }
    account.privacy[record.dto.requestId] = record
    return record.dto
}

private fun Route.adminRoutes(s: StandIn) {
    api(s, HttpMethod.Post, "/admin/admission/invites") { u ->
        val request = optionalBody<CreateAdmissionInviteRequest>()
        s.locked {
            s.requireAdmin(u)
            val phone = request?.let { e164(it.phoneNumber) ?: invalid("admission_phone_invalid") }
            val ttl = request?.expiresInSeconds ?: 604_800L
            if (ttl !in 3_600L..2_592_000L) invalid("admission_expiry_invalid")
            if (phone != null && s.users.values.any { it.phone == phone }) conflict("admission_phone_already_member")
            val code = randomToken(8).uppercase().replace('-', 'X').replace('_', 'Y')
            val invite = AdmissionInviteDto(
                newId("inv"), code.take(4) + "…", phone?.let(::masked), "pending", u.id, isoNow(), nowSeconds() + ttl,
            )
            s.account.invites[invite.invitationId] = invite
            phone?.let { s.deliver("sms", it, mapOf("text" to "superchat invite code $code")) }
            CreatedAdmissionInviteDto(invite, code)
        }
    }
    api(s, HttpMethod.Get, "/admin/admission/invites") { u ->
        val limit = limit(50, 200)
        s.locked {
            s.requireAdmin(u)
            AdmissionInvitePage(s.account.invites.values.reversed().take(limit).map(::currentInvite))
        }
    }
    api(s, HttpMethod.Post, "/admin/admission/invites/{invitationId}/revoke") { u ->
        s.locked {
            s.requireAdmin(u)
            val invite = s.account.invites[path("invitationId")]?.let(::currentInvite) ?: notFound("admission_invite_not_found")
            if (invite.status != "pending") conflict("admission_invite_not_pending")
            invite.copy(status = "revoked").also { s.account.invites[it.invitationId] = it }
        }
    }

    api(s, HttpMethod.Post, "/admin/admission/recoveries") { u ->
        val request = body<CreatePhoneRecoveryRequest>()
        s.locked {
            s.requireAdmin(u)
            val subject = s.user(request.subjectUserId)
            val oldPhone = e164(request.oldPhoneNumber) ?: invalid("phone_recovery_old_phone_invalid")
            val newPhone = e164(request.newPhoneNumber) ?: invalid("phone_recovery_new_phone_invalid")
            if (!ReasonCode.matches(request.reasonCode)) invalid("phone_recovery_reason_invalid")
            if (oldPhone != subject.phone) conflict("phone_recovery_old_phone_mismatch")
            if (newPhone == oldPhone || s.users.values.any { it.phone == newPhone }) conflict("phone_recovery_phone_in_use")
            val open = setOf(PhoneRecoveryStatus.PendingVerification, PhoneRecoveryStatus.Cooling)
            if (s.account.recoveries.values.any { it.dto.subjectUserId == subject.id && currentRecovery(it).status in open }) {
                conflict("phone_recovery_already_open")
            }
            val otp = newOtp()
            val record = RecoveryRecord(
                PhoneRecoveryDto(
                    newId("rec"), subject.id, masked(oldPhone), masked(newPhone), PhoneRecoveryStatus.PendingVerification,
                    request.reasonCode, u.id, isoNow(), nowSeconds() + 600,
                ),
                newPhone,
                otp,
            )
            s.account.recoveries[record.dto.requestId] = record
            s.deliver("sms", newPhone, mapOf("text" to "superchat recovery code $otp"))
            record.dto
        }
    }
    api(s, HttpMethod.Get, "/admin/admission/recoveries") { u ->
        val limit = limit(50, 200)
        s.locked {
            s.requireAdmin(u)
            PhoneRecoveryPage(s.account.recoveries.values.reversed().take(limit).map(::currentRecovery))
        }
    }
    api(s, HttpMethod.Post, "/admin/admission/recoveries/{requestId}/verify") { u ->
        val otp = body<VerifyPhoneRecoveryRequest>().otp
        s.locked {
            s.requireAdmin(u)
            val record = s.recovery(path("requestId"))
            if (currentRecovery(record).status == PhoneRecoveryStatus.Expired) conflict("phone_recovery_expired")
            if (record.dto.status != PhoneRecoveryStatus.PendingVerification) conflict("phone_recovery_not_pending")
            if (otp != record.otp) {
                if (++record.attempts >= RecoveryMaxAttempts) record.dto = record.dto.copy(status = PhoneRecoveryStatus.Failed)
                invalid("phone_recovery_otp_invalid")
            }
            record.dto = record.dto.copy(
                status = PhoneRecoveryStatus.Cooling,
                verifiedByUserId = u.id,
                verifiedAt = isoNow(),
                coolingUntilEpochSeconds = nowSeconds() + RecoveryCoolingSeconds,
            )
            record.dto
        }
    }
    // The two-operator rule: whoever created the request cannot complete it.
    api(s, HttpMethod.Post, "/admin/admission/recoveries/{requestId}/complete") { u ->
        s.locked {
            s.requireAdmin(u)
            val record = s.recovery(path("requestId"))
            if (record.dto.status != PhoneRecoveryStatus.Cooling) conflict("phone_recovery_not_cooling")
            if (record.dto.createdByUserId == u.id) forbidden("phone_recovery_second_operator_required")
            val wait = (record.dto.coolingUntilEpochSeconds ?: 0) - nowSeconds()
            if (wait > 0) throw StandInError(HttpStatusCode.Conflict, "phone_recovery_cooling", wait.coerceIn(1, 60))
            val subject = s.user(record.dto.subjectUserId)
            subject.phone = record.newPhone
            s.devices.values.filter { it.userId == subject.id }.forEach { s.revoke(it) }
            record.dto = record.dto.copy(status = PhoneRecoveryStatus.Completed, completedByUserId = u.id, completedAt = isoNow())
            record.dto
        }
    }
    api(s, HttpMethod.Post, "/admin/admission/recoveries/{requestId}/cancel") { u ->
        s.locked {
            s.requireAdmin(u)
            val record = s.recovery(path("requestId"))
            val status = currentRecovery(record).status
            if (status != PhoneRecoveryStatus.PendingVerification && status != PhoneRecoveryStatus.Cooling) {
                conflict("phone_recovery_not_cancellable")
            }
            record.dto = record.dto.copy(status = PhoneRecoveryStatus.Cancelled, cancelledAt = isoNow())
            record.dto
        }
    }

    api(s, HttpMethod.Get, "/admin/tenant/users") { u ->
        val limit = limit(100, 200)
        s.locked {
            s.requireAdmin(u)
            TenantUserPage(s.users.values.take(limit).map { TenantUserDto(it.id, it.displayName, TenantUserStatus.Active, it.firstSeenAt, it.lastSeenAt) })
        }
    }
}

private fun currentInvite(invite: AdmissionInviteDto): AdmissionInviteDto =
    if (invite.status == "pending" && invite.expiresAtEpochSeconds <= nowSeconds()) invite.copy(status = "expired") else invite

/** A request whose code was not entered in time reads as expired from then on. */
private fun currentRecovery(record: RecoveryRecord): PhoneRecoveryDto {
    if (record.dto.status == PhoneRecoveryStatus.PendingVerification && record.dto.verificationExpiresAtEpochSeconds <= nowSeconds()) {
        record.dto = record.dto.copy(status = PhoneRecoveryStatus.Expired)
    }
    return record.dto
}

private fun StandIn.recovery(requestId: String): RecoveryRecord =
    account.recoveries[requestId] ?: notFound("phone_recovery_not_found")
