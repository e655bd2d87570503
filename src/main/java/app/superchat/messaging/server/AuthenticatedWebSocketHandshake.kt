/*
 * Result of an authenticated WebSocket handshake: the identity plus the stable protocol.
 */
package app.superchat.messaging.server

data class AuthenticatedWebSocketHandshake(
    val identity: MessagingIdentity,
    val stableProtocol: String,
)
