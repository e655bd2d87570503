// Part of the messaging server stand-in (stubs/) for tests and the start command: WebSocket tickets and the realtime chat socket.
package app.superchat.stubs

import app.superchat.messaging.domain.EditMessageRequest
import app.superchat.messaging.domain.MessagingProtocolNegotiator
import app.superchat.messaging.domain.RealtimeCommand
import app.superchat.messaging.domain.RealtimeEvent
import app.superchat.messaging.domain.SendMessageRequest
import app.superchat.messaging.domain.WebSocketTicketResponse
import app.superchat.messaging.server.MessagingIdentity
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.websocket.WebSocketUpgrade
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

private suspend fun StandIn.consumeTicket(ticket: String): User? =
    tickets.consume(ticket)?.let { identity -> locked { users[identity.userId] } }

internal fun Route.realtimeRoutes(s: StandIn) {
    api(s, HttpMethod.Post, "/ws/tickets") { u ->
        s.locked { s.rateLimit(u, "ws_ticket", 60) }
        val issued = s.tickets.issue(MessagingIdentity(s.tenantId, u.id))
        WebSocketTicketResponse(issued.ticket, issued.expiresAtEpochSeconds)
    }

    // The client offers the chat protocol and "<prefix><ticket>" as subprotocols, in one header or two.
    get("/ws/chat") {
        call.answer {
            val offered = call.request.headers.getAll(HttpHeaders.SecWebSocketProtocol).orEmpty()
                .flatMap { it.split(',') }.map(String::trim).filter(String::isNotEmpty)
            val protocol = MessagingProtocolNegotiator.select(offered, allowLegacyPerch = true)
            val ticket = protocol?.let { p -> offered.singleOrNull { it.startsWith(p.ticketPrefix) }?.removePrefix(p.ticketPrefix) }
            val user = ticket?.let { s.consumeTicket(it) }
            if (protocol == null || user == null) throw StandInError(HttpStatusCode.Unauthorized, "messaging_ws_ticket_invalid")
            call.respond(WebSocketUpgrade(call, protocol.stableProtocol) { s.session(user, this) })
        }
    }
}

private suspend fun StandIn.session(user: User, ws: WebSocketSession) {
    // Events queue here without bound, so a burst of them never finds the socket's buffer full.
    val outgoing = Channel<Frame>(Channel.UNLIMITED)
    ws.launch { for (frame in outgoing) ws.outgoing.send(frame) }
    locked { sockets.getOrPut(user.id) { mutableSetOf() } += outgoing }
    try {
        for (frame in ws.incoming) {
            when (frame) {
                is Frame.Text -> command(user, frame.readText())
                is Frame.Ping -> ws.outgoing.send(Frame.Pong(frame.data))
                is Frame.Close -> {
                    ws.outgoing.send(Frame.Close())
                    break
                }
                else -> Unit
            }
        }
    } finally {
        locked { sockets[user.id]?.remove(outgoing) }
        outgoing.close()
    }
}

/**
 * A client command does what the matching REST call does. A refused message comes back to its
 * sender as an "error" event carrying a failed copy, so the client's outbox stops resending it.
 */
private fun StandIn.command(user: User, text: String) = locked {
    val command = runCatching { standInJson.decodeFromString(RealtimeCommand.serializer(), text) }.getOrNull() ?: return@locked
    try {
        val room = room(command.roomId, user)
        when (command.type) {
            RealtimeCommand.TypeMessage -> {
                rateLimit(user, "send", 120)
                val clientMessageId = command.clientMessageId ?: invalid("client_message_id_invalid")
                post(
                    user,
                    room,
                    SendMessageRequest(clientMessageId, command.text, command.attachments, command.replyToMessageId, command.contentEnvelope, command.mentions),
                )
            }
            RealtimeCommand.TypeTyping -> room.members.keys.filter { it != user.id }.forEach {
                emit(it, RealtimeEvent(type = RealtimeEvent.TypeTyping, roomId = room.id, userId = user.id, displayName = user.displayName, typing = command.typing))
            }
            RealtimeCommand.TypeRead, RealtimeCommand.TypeDelivered ->
                receipt(user, room, command.messageId ?: invalid("messaging_message_id_required"), read = command.type == RealtimeCommand.TypeRead)
            RealtimeCommand.TypeMessageUpdated -> edit(
                user,
                room,
                command.messageId ?: invalid("messaging_message_id_required"),
                EditMessageRequest(command.text, command.contentEnvelope, command.mentions),
            )
            RealtimeCommand.TypeMessageDeleted -> delete(user, room, command.messageId ?: invalid("messaging_message_id_required"))
            // The emoji travels as the command's text and toggles the sender's reaction.
            RealtimeCommand.TypeReactionUpdated -> {
                val m = message(room, command.messageId ?: invalid("messaging_message_id_required"))
                react(user, room, m.id, command.text, reacted = m.reactions[command.text]?.contains(user.id) != true)
            }
            else -> Unit
        }
    } catch (e: RuntimeException) {
        if (e !is StandInError && e !is IllegalArgumentException) throw e
        val failed = command.clientMessageId?.takeIf { command.type == RealtimeCommand.TypeMessage }
            ?.let { failedMessage(command.roomId, user, it, command.text) }
        emit(user.id, RealtimeEvent(type = RealtimeEvent.TypeError, roomId = command.roomId, message = failed, messageId = command.messageId))
    }
}
