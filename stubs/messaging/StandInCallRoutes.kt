// Part of the messaging server stand-in (stubs/) for tests and the start command: call invitations, LiveKit join tickets, responses, outcomes and history.
package app.superchat.stubs

import app.superchat.androidCallTagForInvitationId
import app.superchat.messaging.domain.CallAction
import app.superchat.messaging.domain.CallDirection
import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallJoinTicketDto
import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.CallOutcomeEndReason
import app.superchat.messaging.domain.CallOutcomePage
import app.superchat.messaging.domain.CallOutcomeState
import app.superchat.messaging.domain.CallResponseDto
import app.superchat.messaging.domain.CallSessionDto
import app.superchat.messaging.domain.LiveKitProviderId
import app.superchat.messaging.domain.PushEventDto
import app.superchat.messaging.domain.RealtimeEvent
import app.superchat.messaging.domain.ReportCallOutcomeRequest
import app.superchat.messaging.domain.RespondCallRequest
import app.superchat.messaging.domain.RoomKind
import app.superchat.messaging.domain.StartCallRequest
import app.superchat.messaging.resourceIdPattern
import io.ktor.http.HttpMethod
import io.ktor.server.routing.Route
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The key pair of a LiveKit server started with `livekit-server --dev`; no LiveKit server runs here. */
internal const val LiveKitApiKey = "devkey"
internal const val LiveKitApiSecret = "secret"
private const val RingSeconds = 60L
private const val JoinTicketSeconds = 600L
private val TerminalStates = setOf(
    CallOutcomeState.Declined, CallOutcomeState.Unanswered, CallOutcomeState.Failed, CallOutcomeState.Ended,
)

internal class Call(var invitation: CallInvitationDto, val seq: Long, val clientCallId: String?) {
    var state = CallOutcomeState.Ringing
    var endReason: CallOutcomeEndReason? = null
    var connectedAt: Long? = null
    var revision = 1L
    val responses = HashMap<String, CallAction>()
    val id get() = invitation.invitationId
    val roomId get() = invitation.session.roomId
    val terminal get() = state in TerminalStates
}

/** The tag the app matches incoming-call notifications by, derived from the invitation id as the app derives it. */
internal fun callTag(invitationId: String) = androidCallTagForInvitationId(invitationId)

/** A LiveKit access token (HS256 JWT) that lets [identity] join [room]. */
internal fun liveKitToken(identity: String, name: String, room: String, expiresAt: Long): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val claims = buildJsonObject {
        put("iss", LiveKitApiKey)
        put("sub", identity)
        put("name", name)
        put("nbf", nowSeconds() - 10)
        put("exp", expiresAt)
        putJsonObject("video") {
            put("room", room)
            put("roomJoin", true)
            put("canPublish", true)
            put("canSubscribe", true)
        }
    }
    val unsigned = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".encodeToByteArray()) + "." +
        encoder.encodeToString(claims.toString().encodeToByteArray())
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(LiveKitApiSecret.encodeToByteArray(), "HmacSHA256")) }
    return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.encodeToByteArray()))
}

internal fun StandIn.outcome(c: Call, viewer: String): CallOutcomeDto {
    val ended = c.invitation.endedAtEpochSeconds
    return CallOutcomeDto(
        invitationId = c.id,
        roomId = c.roomId,
        media = c.invitation.session.media,
        direction = if (viewer == c.invitation.initiatorUserId) CallDirection.Outgoing else CallDirection.Incoming,
        initiatorUserId = c.invitation.initiatorUserId,
        initiatorDisplayName = c.invitation.initiatorDisplayName,
        state = c.state,
        endReason = c.endReason,
        createdAtEpochSeconds = c.invitation.createdAtEpochSeconds,
        expiresAtEpochSeconds = c.invitation.expiresAtEpochSeconds,
        ringingAtEpochSeconds = c.invitation.createdAtEpochSeconds,
        connectedAtEpochSeconds = c.connectedAt,
        endedAtEpochSeconds = ended,
        durationSeconds = c.connectedAt?.let { start -> ended?.let { it - start } },
        revision = c.revision,
        viewerResponse = c.responses[viewer],
        displayTitle = rooms[c.roomId]?.let { title(it, viewer) },
    )
}

/** Moves [c] to [state] once; terminal states are final. Members hear of every change. */
private fun StandIn.settle(c: Call, state: CallOutcomeState, reason: CallOutcomeEndReason? = null) {
    if (c.terminal || c.state == state) return
    val now = nowSeconds()
    val wasRinging = c.state == CallOutcomeState.Ringing
    c.state = state
    c.endReason = reason
    if (state == CallOutcomeState.Connected) c.connectedAt = c.connectedAt ?: now
    if (c.terminal) c.invitation = c.invitation.copy(endedAtEpochSeconds = now)
    c.revision++
    val members = rooms[c.roomId]?.members?.keys.orEmpty()
    members.forEach {
        emit(
            it,
            RealtimeEvent(
                type = RealtimeEvent.TypeCallOutcome, roomId = c.roomId, callInvitationId = c.id,
                callOutcomeState = state, callOutcomeEndReason = reason, callOutcomeRevision = c.revision,
            ),
        )
    }
    // A call that stopped ringing unanswered is a missed call for those who never answered.
    if (wasRinging && (reason == CallOutcomeEndReason.Unanswered || reason == CallOutcomeEndReason.Cancelled)) {
        members.filter { it != c.invitation.initiatorUserId && it !in c.responses }.forEach { uid ->
            push(uid, "missed_call") { eventId, createdAt -> callPush(eventId, createdAt, "missed_call", c) }
        }
    }
}

private fun callPush(eventId: String, createdAt: String, type: String, c: Call, action: CallAction? = null) = PushEventDto(
    eventId = eventId, type = type, roomId = c.roomId, messageId = null, createdAt = createdAt, callInvitationId = c.id,
    callMedia = c.invitation.session.media, callExpiresAtEpochSeconds = c.invitation.expiresAtEpochSeconds,
    initiatorUserId = c.invitation.initiatorUserId, initiatorDisplayName = c.invitation.initiatorDisplayName,
    callAction = action, callInvitation = c.invitation,
)

internal fun StandIn.expireCalls(now: Long) {
    calls.values.filter { it.state == CallOutcomeState.Ringing && it.invitation.expiresAtEpochSeconds <= now }
        .forEach { settle(it, CallOutcomeState.Unanswered, CallOutcomeEndReason.Unanswered) }
}

private fun StandIn.call(room: Room, invitationId: String): Call =
    calls[invitationId]?.takeIf { it.roomId == room.id } ?: notFound("call_not_found")

/**
 * A new call rings every other member (WebSocket event and push) and supersedes a call still
 * going in the room; a repeated clientCallId returns the first invitation.
 */
private fun StandIn.startCall(u: User, room: Room, request: StartCallRequest): CallInvitationDto {
    request.clientCallId?.let { id ->
        require(resourceIdPattern.matches(id)) { "call_client_id_invalid" }
        calls.values.firstOrNull { it.clientCallId == id && it.invitation.initiatorUserId == u.id }?.let { return it.invitation }
    }
    rateLimit(u, "call", 30)
    calls.values.filter { it.roomId == room.id && !it.terminal }.forEach { settle(it, CallOutcomeState.Ended, CallOutcomeEndReason.Superseded) }
    val id = newId("call")
    val now = nowSeconds()
    val session = CallSessionDto(
        roomId = room.id,
        roomKind = room.kind,
        provider = LiveKitProviderId,
        // The app joins only conferences in its LiveKit namespace ("superchat-" and 16 to 64 characters).
        conferenceId = newId("superchat"),
        appJoinUrl = "superchat://call/${room.id}/$id",
        webJoinUrl = "$baseUrl/call/$id",
        webRtcUrl = liveKitUrl,
        media = request.media,
        invitationId = id,
    )
    val c = Call(CallInvitationDto(id, session, u.id, u.displayName, now, now + RingSeconds), ++seq, request.clientCallId)
    calls[id] = c
    room.members.keys.filter { it != u.id }.forEach { uid ->
        emit(
            uid,
            RealtimeEvent(
                type = RealtimeEvent.TypeCallInvite, roomId = room.id, userId = u.id, displayName = u.displayName, call = session,
                callInvitationId = id, callExpiresAt = iso(c.invitation.expiresAtEpochSeconds * 1_000),
                callExpiresAtEpochSeconds = c.invitation.expiresAtEpochSeconds, callOutcomeState = c.state,
                callOutcomeRevision = c.revision, initiatorUserId = u.id, initiatorDisplayName = u.displayName,
            ),
        )
        push(uid, "call_invite", mapOf("callTag" to callTag(id))) { eventId, createdAt -> callPush(eventId, createdAt, "call_invite", c) }
    }
    return c.invitation
}

private fun StandIn.respond(u: User, room: Room, c: Call, action: CallAction): CallResponseDto {
    if (c.terminal) conflict("call_ended")
    val initiator = c.invitation.initiatorUserId
    if (action != CallAction.End && u.id == initiator) invalid("call_initiator_cannot_answer")
    c.responses[u.id] = action
    when (action) {
        CallAction.Accept -> settle(c, CallOutcomeState.Connected)
        CallAction.Decline -> if (c.state == CallOutcomeState.Ringing && room.members.keys.all { it == initiator || c.responses[it] == CallAction.Decline }) {
            settle(c, CallOutcomeState.Declined, CallOutcomeEndReason.Declined)
        }
        // In a group a member hanging up leaves the call; the initiator, or either side of a direct call, ends it.
        CallAction.End -> if (room.kind == RoomKind.Direct || u.id == initiator) {
            when {
                c.state == CallOutcomeState.Connected -> settle(c, CallOutcomeState.Ended, CallOutcomeEndReason.Completed)
                u.id == initiator -> settle(c, CallOutcomeState.Ended, CallOutcomeEndReason.Cancelled)
                else -> settle(c, CallOutcomeState.Declined, CallOutcomeEndReason.Declined)
            }
        }
    }
    room.members.keys.forEach { uid ->
        emit(
            uid,
            RealtimeEvent(
                type = RealtimeEvent.TypeCallResponse, roomId = room.id, userId = u.id, displayName = u.displayName,
                callInvitationId = c.id, callAction = action.name.lowercase(), callOutcomeState = c.state, callOutcomeRevision = c.revision,
            ),
        )
        if (uid != u.id) {
            push(uid, "call_response", mapOf("callTag" to callTag(c.id), "cancelIncoming" to "1")) { eventId, createdAt ->
                callPush(eventId, createdAt, "call_response", c, action)
            }
        }
    }
    return CallResponseDto(c.id, room.id, action, u.id, u.displayName)
}

private fun StandIn.history(u: User, before: Long, limit: Int, roomId: String?): CallOutcomePage {
    val visible = calls.values.filter { c -> c.seq < before && (roomId == null || c.roomId == roomId) && rooms[c.roomId]?.members?.containsKey(u.id) == true }
        .sortedByDescending { it.seq }
    val page = visible.take(limit)
    return CallOutcomePage(page.map { outcome(it, u.id) }, if (visible.size > limit) "before:${page.last().seq}" else null)
}

internal fun Route.callRoutes(s: StandIn) {
    // LegacyStartCallRequest (media only) decodes as a StartCallRequest without clientCallId.
    api(s, HttpMethod.Post, "/chats/{roomId}/calls") { u ->
        val request = body<StartCallRequest>()
        s.locked { s.startCall(u, s.room(path("roomId"), u), request) }
    }

    api(s, HttpMethod.Post, "/chats/{roomId}/calls/{invitationId}/join-ticket") { u ->
        s.locked {
            val room = s.room(path("roomId"), u)
            val c = s.call(room, path("invitationId"))
            if (c.terminal) conflict("call_ended")
            val expiresAt = nowSeconds() + JoinTicketSeconds
            val conference = c.invitation.session.conferenceId
            CallJoinTicketDto(LiveKitProviderId, room.id, conference, s.liveKitUrl, liveKitToken(u.id, u.displayName, conference, expiresAt), expiresAt)
        }
    }

    api(s, HttpMethod.Post, "/chats/{roomId}/calls/{invitationId}/responses") { u ->
        val action = body<RespondCallRequest>().action
        s.locked {
            val room = s.room(path("roomId"), u)
            s.respond(u, room, s.call(room, path("invitationId")), action)
        }
    }

    // A client reports what it saw; the first terminal report settles the call for everyone.
    api(s, HttpMethod.Put, "/chats/{roomId}/calls/{invitationId}/outcome") { u ->
        val request = optionalBody<ReportCallOutcomeRequest>()
        s.locked {
            val c = s.call(s.room(path("roomId"), u), path("invitationId"))
            when (request?.state) {
                null, CallOutcomeState.Preparing, CallOutcomeState.Ringing -> Unit
                CallOutcomeState.Connected -> s.settle(c, CallOutcomeState.Connected)
                else -> s.settle(
                    c,
                    request.state,
                    request.endReason ?: when (request.state) {
                        CallOutcomeState.Declined -> CallOutcomeEndReason.Declined
                        CallOutcomeState.Unanswered -> CallOutcomeEndReason.Unanswered
                        CallOutcomeState.Failed -> CallOutcomeEndReason.UnknownFailed
                        else -> if (c.connectedAt != null) CallOutcomeEndReason.Completed else CallOutcomeEndReason.Cancelled
                    },
                )
            }
            s.outcome(c, u.id)
        }
    }

    api(s, HttpMethod.Get, "/chats/{roomId}/calls/{invitationId}/outcome") { u ->
        s.locked { s.outcome(s.call(s.room(path("roomId"), u), path("invitationId")), u.id) }
    }

    api(s, HttpMethod.Get, "/chats/{roomId}/calls/history") { u ->
        val before = cursorBefore()
        val limit = limit(50, 100)
        s.locked { s.history(u, before, limit, s.room(path("roomId"), u).id) }
    }

    api(s, HttpMethod.Get, "/calls") { u ->
        val before = cursorBefore()
        val limit = limit(50, 100)
        s.locked { s.history(u, before, limit, null) }
    }
}
