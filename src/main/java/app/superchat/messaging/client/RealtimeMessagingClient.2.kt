package app.superchat.messaging.client

import co.touchlab.kermit.Logger
import io.ktor.client.plugins.websocket.WebSocketException
import io.ktor.websocket.CloseReason

/**
 * Rate-limited upgrades wait at least 10 s before reconnecting, while capacity closes wait at
 * least 5 s.
 */
private const val UpgradeRateLimitMinimumMillis: Long = 10_000
private const val CapacityReconnectMinimumMillis: Long = 5_000
private const val CloseReasonWaitMillis: Long = 250
private const val DefaultMessageOutboxLimit = 100
private const val MaxReconnectBackoffMillis: Long = 30_000
private const val MaxReconnectDelayMillis: Long = 60_000
private const val StableConnectionMillis: Long = 10_000
private const val TransientCommandCapacity = 64
private const val TooManyRequestsHandshake =
    "Handshake exception, expected status code 101 but was 429"
internal val log = Logger.withTag("RealtimeMessaging")
private val TicketPattern = Regex("^[A-Za-z0-9_-]{43}$")

fun messagingWsUrl(baseUrl: String): String {
    // A blank base yields a path relative to the current host.
    if (baseUrl.isBlank()) return "/api/v1/ws/chat"
    val wsBase = baseUrl
        .trim()
        .replaceFirst("https://", "wss://")
        .replaceFirst("http://", "ws://")
        .trimEnd('/')
    return "$wsBase/api/v1/ws/chat"
}

/**
 * Only TRY_AGAIN_LATER gives a floor; a null reason or any other code gives null.
 */
fun closeRetryAfterMillis(reason: CloseReason?): Long? =
    if (reason?.knownReason == CloseReason.Codes.TRY_AGAIN_LATER) {
        CapacityReconnectMinimumMillis
    } else {
        null
    }

/**
 * This relies on the exact handshake message text, so any other wording returns null.
 */
fun handshakeRetryAfterMillis(failure: WebSocketException): Long? =
    if (failure.message == TooManyRequestsHandshake) UpgradeRateLimitMinimumMillis else null

fun ticketProtocol(prefix: String, ticket: String): String {
    require(prefix == "superchat.ticket." || prefix == "perch.ticket.") {
        "invalid_messaging_ticket_prefix"
    }
    // The ticket must be exactly 43 characters, each a letter, digit, '_' or '-'.
    require(ticket.matches(TicketPattern)) { "invalid_messaging_websocket_ticket" }
    return prefix + ticket
}

/**
 * The boundary is inclusive, so exactly 10 000 ms counts as stable.
 */
fun isStableConnection(elapsedMillis: Long): Boolean =
    elapsedMillis >= 10_000L
