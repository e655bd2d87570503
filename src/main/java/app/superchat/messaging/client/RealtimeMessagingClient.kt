/*
 * Keeps a reconnecting WebSocket connection to the chat server, sending outbound commands and
 * publishing decoded inbound events. start launches one lazy coroutine that loops: it asks
 * sessionProvider for a session, requests a ticket, opens the socket with two subprotocol headers,
 * and after each session waits on ReconnectBackoff, passing any server retry hint. Chat messages
 * go through a MessageOutbox that is replayed on each connect and acknowledged by client message
 * id from incoming events, while other commands use a bounded channel drained only while a socket
 * is open. stop clears the job, so start can launch a new loop only after stop.
 */
package app.superchat.messaging.client

import app.superchat.messaging.domain.MessagingProtocolGeneration
import app.superchat.messaging.domain.NegotiatedMessagingProtocol
import app.superchat.messaging.domain.RealtimeCommand
import app.superchat.messaging.domain.RealtimeEvent

import co.touchlab.kermit.Logger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSocketException
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send

import java.util.concurrent.CancellationException

import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

class RealtimeMessagingClient(
    private val client: HttpClient,
    private val baseUrl: String,
    private val scope: CoroutineScope,
    private val sessionProvider: () -> MessagingAuthSession?,
    private val protocol: NegotiatedMessagingProtocol =
        NegotiatedMessagingProtocol(
            generation = MessagingProtocolGeneration.SUPERCHAT_V1,
            stableProtocol = "superchat.chat.v1",
            ticketPrefix = "superchat.ticket.",
        ),
    messageOutboxLimit: Int = DefaultMessageOutboxLimit,
    messageOutboxPersistence: MessageOutboxPersistence? = null,
) {
    private val json = Json {
        ignoreUnknownKeys = true
    }
    /**
     * With no subscribers and no replay, emitted events are not kept; a full buffer makes emit
     * suspend and slows frame reading.
     */
    private val incomingEvents = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 64)
    /**
     * Because send uses trySend, a full channel makes send return false instead of suspending the
     * caller.
     */
    private val transientCommands = Channel<RealtimeCommand>(capacity = TransientCommandCapacity)
    private val messageOutbox = MessageOutbox(messageOutboxLimit, messageOutboxPersistence)
    private val connectedState = MutableStateFlow(false)
    /**
     * Guards connectionJob, so concurrent start and stop calls see one consistent job.
     */
    private val lifecycleLock = Any()
    private var connectionJob: Job? = null

    val events: SharedFlow<RealtimeEvent> = incomingEvents
    val connected: StateFlow<Boolean> = connectedState

    fun start() {
        val jobToStart = synchronized(lifecycleLock) {
            if (connectionJob != null) return
            // The LAZY start ensures connectionJob is assigned before the loop body can run, and
            // start() is then called outside the lock.
            scope.launch(start = CoroutineStart.LAZY) {
                val reconnectBackoff = ReconnectBackoff()
                try {
                    while (isActive) {
                        val session = sessionProvider()
                        // A session counts as usable only if it is present, trusted and has a
                        // non-blank token.
                        if (session == null || !session.trusted || session.token.isBlank()) {
                            connectedState.value = false
                            // No usable session yet: wait and ask the provider again.
                            delay(reconnectBackoff.nextDelayMillis())
                        } else {
                            var sessionRetryAfterMillis: Long? = null
                            val failure = try {
                                // onStable resets the backoff only when runSession's finally sees
                                // a connection that lasted StableConnectionMillis.
                                sessionRetryAfterMillis = runSession(session) { reconnectBackoff.reset() }
                                null
                            } catch (error: Throwable) {
                                // Cancellation is rethrown so stop() ends the loop rather than
                                // being treated as a disconnect.
                                if (error is CancellationException) throw error
                                error
                            }
                            // Picks the server hint: a 429 handshake yields 10000 ms, a
                            // TRY_AGAIN_LATER close yields 5000 ms, and any other failure,
                            // including a rejected ticket prefix or format from ticketProtocol,
                            // yields null.
                            val retryAfterMillis = when (failure) {
                                null -> sessionRetryAfterMillis
                                is MessagingRemoteException -> {
                                    log.w { "ws ticket request rejected; reconnect scheduled" }
                                    failure.retryAfterMillis
                                }
                                is WebSocketException -> {
                                    val retryAfterMillis = handshakeRetryAfterMillis(failure)
                                    log.w { "ws handshake rejected; reconnect scheduled" }
                                    retryAfterMillis
                                }
                                else -> {
                                    log.w { "ws disconnected; reconnect scheduled" }
                                    null
                                }
                            }
                            val reconnectDelayMillis = reconnectBackoff.nextDelayMillis(retryAfterMillis)
                            delay(reconnectDelayMillis)
                        }
                    }
                } finally {
                    // Runs on cancellation too, so connected never stays true after the loop ends.
                    connectedState.value = false
                }
            }.also { connectionJob = it }
        }
        jobToStart.start()
    }

    suspend fun stop() {
        val jobToStop = synchronized(lifecycleLock) {
            // The job is swapped out under the lock, but the suspending cancelAndJoin runs outside
            // it.
            connectionJob.also { connectionJob = null }
        }
        jobToStop?.cancelAndJoin()
        // Set again after the join, in case the job was never started or had already ended.
        connectedState.value = false
    }

    suspend fun send(command: RealtimeCommand): Boolean {
        // Messages are kept in the outbox while disconnected; the boolean is whatever enqueue
        // reports.
        return when (command.type) {
            "message" -> messageOutbox.enqueue(command)
            // Typing is ephemeral; drop it while disconnected.
            "typing" -> connectedState.value && transientCommands.trySend(command).isSuccess
            // Other commands go to the transient channel, never to the outbox.
            else -> transientCommands.trySend(command).isSuccess
        }
    }

    /**
     * Test-visible count of messages still waiting for acknowledgement.
     */
    internal suspend fun pendingMessageCount(): Int = messageOutbox.pendingCount()

    private suspend fun runSession(session: MessagingAuthSession, onStable: () -> Unit): Long? {
        // Ticket failures throw before any socket opens, and start's loop classifies them.
        val ticket = requestWebSocketTicket(client, baseUrl, session)
        var retryAfterMillis: Long? = null
        client.webSocket(
            urlString = messagingWsUrl(baseUrl),
            request = {
                header("Sec-WebSocket-Protocol", protocol.stableProtocol)
                header(
                    "Sec-WebSocket-Protocol",
                    ticketProtocol(protocol.ticketPrefix, ticket.ticket),
                )
            },
        ) {
            connectedState.value = true
            // Monotonic time is used so wall-clock changes cannot affect the stability check.
            val connectedAt = TimeSource.Monotonic.markNow()
            var messageFlush: Job? = null
            var commandFlush: Job? = null
            try {
                // Messages already queued are sent once up front, before the flush loop waits for
                // new signals.
                messageOutbox.snapshot().forEach { outbound ->
                    sendEncoded(outbound)
                }
                // Runs as a child of the socket session, so it stops when the session ends even
                // before the explicit cancel.
                messageFlush = launch {
                    while (isActive) {
                        messageOutbox.nextSignaledSnapshot().forEach { outbound ->
                            sendEncoded(outbound)
                        }
                    }
                }
                commandFlush = launch {
                    // Commands taken from the channel here are no longer in it if the send then
                    // fails.
                    for (command in transientCommands) {
                        sendEncoded(command)
                    }
                }
                // The loop ends when the server closes the socket or the connection drops.
                for (frame in incoming) {
                    if (frame is Frame.Text) {
                        val event = try {
                            json.decodeFromString(RealtimeEvent.serializer(), frame.readText())
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            // The frame payload itself is never logged.
                            log.w { "bad ws payload discarded" }
                            continue
                        }
                        // The acknowledgement is applied before the event is emitted, so
                        // subscribers see the outbox already updated.
                        event.message?.clientMessageId?.let { messageOutbox.acknowledge(it) }
                        incomingEvents.emit(event)
                    }
                }
                // Give the server's close frame a short moment to arrive.
                retryAfterMillis = closeRetryAfterMillis(withTimeoutOrNull(CloseReasonWaitMillis) {
                    closeReason.await()
                })
            } finally {
                connectedState.value = false
                messageFlush?.cancel()
                commandFlush?.cancel()
                // For example, a session lasting 12000 ms resets the backoff, while one lasting
                // 3000 ms keeps it growing.
                if (isStableConnection(connectedAt.elapsedNow().inWholeMilliseconds)) {
                    onStable()
                }
            }
        }
        return retryAfterMillis
    }

    private suspend fun DefaultClientWebSocketSession.sendEncoded(
        command: RealtimeCommand,
    ) {
        send(json.encodeToString(RealtimeCommand.serializer(), command))
    }
}

/**
 * Floor for the reconnect delay after an HTTP 429 on the upgrade.
 */
private const val UpgradeRateLimitMinimumMillis: Long = 10_000
/**
 * Floor for the reconnect delay after a TRY_AGAIN_LATER close.
 */
private const val CapacityReconnectMinimumMillis: Long = 5_000
private const val CloseReasonWaitMillis: Long = 250
private const val DefaultMessageOutboxLimit = 100
private const val MaxReconnectBackoffMillis: Long = 30_000
private const val MaxReconnectDelayMillis: Long = 60_000
private const val StableConnectionMillis: Long = 10_000
private const val TransientCommandCapacity = 64
/**
 * Matched against the exception message exactly, so any change in that text turns a 429 into a
 * generic disconnect.
 */
private const val TooManyRequestsHandshake =
    "Handshake exception, expected status code 101 but was 429"
internal val log = Logger.withTag("RealtimeMessaging")
/**
 * Accepts exactly 43 characters from letters, digits, underscore and hyphen.
 */
private val TicketPattern = Regex("^[A-Za-z0-9_-]{43}$")

fun messagingWsUrl(baseUrl: String): String {
    // A blank base yields a relative path.
    if (baseUrl.isBlank()) return "/api/v1/ws/chat"
    // An https base ending in a slash becomes a wss base without the slash, then the fixed chat
    // path is appended; http maps to ws the same way.
    val wsBase = baseUrl
        .trim()
        .replaceFirst("https://", "wss://")
        .replaceFirst("http://", "ws://")
        .trimEnd('/')
    return "$wsBase/api/v1/ws/chat"
}

fun closeRetryAfterMillis(reason: CloseReason?): Long? =
    if (reason?.knownReason == CloseReason.Codes.TRY_AGAIN_LATER) {
        CapacityReconnectMinimumMillis
    } else {
        null
    }

fun handshakeRetryAfterMillis(failure: WebSocketException): Long? =
    if (failure.message == TooManyRequestsHandshake) UpgradeRateLimitMinimumMillis else null

fun ticketProtocol(prefix: String, ticket: String): String {
    // Only these two prefixes pass; anything else throws IllegalArgumentException before the
    // ticket is checked.
    require(prefix == "superchat.ticket." || prefix == "perch.ticket.") {
        "invalid_messaging_ticket_prefix"
    }
    require(ticket.matches(TicketPattern)) { "invalid_messaging_websocket_ticket" }
    return prefix + ticket
}

/**
 * Exactly 10000 ms counts as stable because the comparison is inclusive.
 */
fun isStableConnection(elapsedMillis: Long): Boolean =
    elapsedMillis >= StableConnectionMillis
