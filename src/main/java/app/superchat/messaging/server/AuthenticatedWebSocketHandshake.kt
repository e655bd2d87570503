package app.superchat.messaging.server

/**
 * Equality compares both the identity and the stableProtocol string.
 */
internal data class AuthenticatedWebSocketHandshake(
    val identity: MessagingIdentity,
    val stableProtocol: String,
)
