/*
 * Parses the comma-separated subprotocol header, negotiates a chat protocol, then redeems a ticket
 * carried as a prefixed subprotocol. Any failed step returns null rather than throwing.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.MessagingProtocolNegotiator

/** Authenticates a WebSocket handshake by consuming the ticket offered among its subprotocols. */
object WebSocketHandshakeAuthenticator {
    suspend fun authenticate(
        offeredProtocolsHeader: String,
        allowLegacyPerch: Boolean,
        tickets: WebSocketTicketStore,
    ): AuthenticatedWebSocketHandshake? {
        val offered = offeredProtocolsHeader.split(',').map(String::trim).filter(String::isNotEmpty)
        val protocol = MessagingProtocolNegotiator.select(
            offered,
            allowLegacyPerch,
        ) ?: return null
        // The ticket prefix follows the negotiated protocol, so a perch ticket cannot authenticate
        // a superchat connection.
        val prefix = when (protocol.stableProtocol) {
            "superchat.chat.v1" -> "superchat.ticket."
            "perch.chat.v1" -> "perch.ticket."
            else -> return null
        }
        // Exactly one ticket subprotocol must be offered.
        val ticketSubprotocol = offered.singleOrNull { it.startsWith(prefix) } ?: return null
        // For example, "superchat.ticket.abc" yields the ticket "abc".
        val ticket = ticketSubprotocol.removePrefix(prefix)
        val identity = tickets.consume(ticket) ?: return null
        return AuthenticatedWebSocketHandshake(
            identity,
            protocol.stableProtocol,
        )
    }
}
