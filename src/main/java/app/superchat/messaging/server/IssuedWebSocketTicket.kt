/*
 * Pairs an issued WebSocket ticket string with its expiry in epoch seconds.
 */
package app.superchat.messaging.server

data class IssuedWebSocketTicket(
    val ticket: String,
    val expiresAtEpochSeconds: Long,
)
