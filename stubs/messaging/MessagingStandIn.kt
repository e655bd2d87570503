// Part of the messaging server stand-in (stubs/) for tests and the start command: entry point, server wiring, auth and errors.
package app.superchat.stubs

import app.superchat.messaging.client.MessagingErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLClassLoader
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/**
 * The messaging server stand-in: the REST API under `/api/v1`, the auth API under `/api/v1/auth`
 * and the realtime WebSocket that the app's MessagingRestClient, RealtimeMessagingClient and
 * AndroidTrustedDeviceApprovalApi call, with the app's own DTOs on the wire. Users, tokens and the
 * first rooms come from a seed file (stubs/standin-users.json); all state is in memory and ends
 * with stop().
 */
object MessagingStandIn {
    const val DefaultPort = 8787
    const val DefaultUsersFile = "stubs/standin-users.json"
    /** The https host of the export storage that download links name; see [IdentityProviderStandIn]. */
    const val ExportHost = "files.superchat.example"
    /** The system property that tells the https handler where the stand-in that started last listens. */
    const val BaseUrlProperty = "superchat.standin.baseUrl"

    /**
     * Starts listening on 127.0.0.1:[port] (0 picks a free port) and returns once it accepts
     * connections. [onDelivery] sees each push and SMS the stand-in would have sent.
     */
    fun start(
        port: Int = DefaultPort,
        usersFile: File = File(DefaultUsersFile),
        liveKitUrl: String = "ws://127.0.0.1:7880",
        onDelivery: (StandInDelivery) -> Unit = {},
    ): Handle {
        val state = StandIn(standInJson.decodeFromString(usersFile.readText()), liveKitUrl, onDelivery)
        // Several test runs on one machine share the fixed port: wait (up to 10 minutes) until it is free.
        val freeBy = System.nanoTime() + 600_000_000_000L
        while (port != 0 && System.nanoTime() < freeBy &&
            runCatching { ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close() }.isFailure
        ) Thread.sleep(250)
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { standInModule(state) }
        server.start(wait = false)
        state.baseUrl = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }
        System.setProperty(BaseUrlProperty, state.baseUrl)
        IdentityProviderStandIn.install()
        return Handle(state, server)
    }

    class Handle internal constructor(
        private val state: StandIn,
        private val server: EmbeddedServer<*, *>,
    ) {
        val baseUrl: String get() = state.baseUrl

        /** Pushes (FCM data) and SMS the stand-in would have sent, oldest first. */
        val deliveries: List<StandInDelivery> get() = state.locked { state.deliveries.toList() }

        /** Closes the listening socket and every open connection; the port is free on return. */
        fun stop() = server.stop(gracePeriodMillis = 0, timeoutMillis = 1_000)
    }
}

/** A push to an FCM installation (channel "fcm") or an SMS to a phone number (channel "sms"). */
data class StandInDelivery(val channel: String, val to: String, val data: Map<String, String>)

/**
 * Runs the stand-in alone: `--port N` (or -Dsuperchat.standin.port, default 8787) and
 * `--users FILE` (or -Dsuperchat.standin.users, default stubs/standin-users.json).
 */
fun main(args: Array<String>) {
    // Ktor's logger probes android.os.Build, which android-all (on the test class path for
    // Robolectric) cannot initialise on a plain JVM; alone, the stand-in runs from a class loader
    // without that jar. In-process it runs under Robolectric, where the class initialises.
    val loader = MessagingStandIn::class.java.classLoader
    if (loader is URLClassLoader && loader.urLs.any { "android-all" in it.path }) {
        val urls = loader.urLs.filterNot { "android-all" in it.path }.toTypedArray()
        URLClassLoader(urls, ClassLoader.getPlatformClassLoader()).use {
            it.loadClass("app.superchat.stubs.MessagingStandInKt").getMethod("main", Array<String>::class.java).invoke(null, args)
        }
        return
    }
    fun option(name: String, property: String): String? =
        args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) } ?: System.getProperty(property)
    val handle = MessagingStandIn.start(
        port = option("--port", "superchat.standin.port")?.toInt() ?: MessagingStandIn.DefaultPort,
        usersFile = File(option("--users", "superchat.standin.users") ?: MessagingStandIn.DefaultUsersFile),
        onDelivery = { println("stand-in ${it.channel} to ${it.to}: ${it.data}") },
    )
    println("messaging stand-in listening on ${handle.baseUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { handle.stop() })
    Thread.currentThread().join()
}

internal val standInJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

internal fun Application.standInModule(s: StandIn) {
    install(ContentNegotiation) { json(standInJson) }
    install(WebSockets)
    // Due reminders, scheduled messages, disappearing messages, poll deadlines and unanswered calls.
    launch {
        while (isActive) {
            delay(1_000)
            s.tick()
        }
    }
    routing {
        route("/api/v1") {
            accountRoutes(s)
            roomRoutes(s)
            messageRoutes(s)
            callRoutes(s)
            e2eeRoutes(s)
            attachmentRoutes(s)
            realtimeRoutes(s)
            trustedDeviceRoutes(s)
        }
    }
}

/** A refusal as the client reads it: the status, `{"code": …}` and, when set, Retry-After seconds. */
class StandInError(
    val status: HttpStatusCode,
    val code: String,
    val retryAfterSeconds: Long? = null,
) : RuntimeException(code)

internal fun invalid(code: String): Nothing = throw StandInError(HttpStatusCode.BadRequest, code)
internal fun forbidden(code: String): Nothing = throw StandInError(HttpStatusCode.Forbidden, code)
internal fun notFound(code: String): Nothing = throw StandInError(HttpStatusCode.NotFound, code)
internal fun conflict(code: String): Nothing = throw StandInError(HttpStatusCode.Conflict, code)

private val ErrorCodePattern = Regex("^[a-z0-9_]{3,100}$")

/** Runs [block]; a refusal or a failed `require` becomes an error response. */
internal suspend fun ApplicationCall.answer(block: suspend () -> Unit) {
    val error = try {
        block()
        return
    } catch (e: StandInError) {
        e
    } catch (e: IllegalArgumentException) {
        // Failed requires of the shared DTOs and validators carry codes such as "device_id_invalid".
        StandInError(
            HttpStatusCode.BadRequest,
            e.message?.takeIf(ErrorCodePattern::matches) ?: "messaging_request_invalid",
        )
    }
    error.retryAfterSeconds?.let { response.header(HttpHeaders.RetryAfter, it.toString()) }
    respond(error.status, MessagingErrorResponse(error.code))
}

/** The seeded user whose token the request carries as `Authorization: Bearer <token>`. */
internal fun StandIn.authenticate(call: ApplicationCall): User {
    val token = call.request.headers[HttpHeaders.Authorization]
        ?.takeIf { it.startsWith("Bearer ") }
        ?.removePrefix("Bearer ")
        ?.trim()
    return locked { usersByToken[token]?.also { it.lastSeenAt = isoNow() } }
        ?: throw StandInError(HttpStatusCode.Unauthorized, "messaging_unauthorized")
}

/** An authenticated JSON route: [block] gets the caller and returns the response body. */
internal inline fun <reified T : Any> Route.api(
    s: StandIn,
    method: HttpMethod,
    path: String,
    crossinline block: suspend RoutingContext.(User) -> T,
) {
    route(path, method) {
        handle {
            call.answer {
                val result = block(s.authenticate(call))
                call.respond(result)
            }
        }
    }
}

internal suspend inline fun <reified T> RoutingContext.body(): T = standInJson.decodeFromString(call.receiveText())

/** A body the client may send as JSON null (setBody(null)) or leave empty. */
internal suspend inline fun <reified T : Any> RoutingContext.optionalBody(): T? =
    call.receiveText().trim().takeUnless { it.isEmpty() || it == "null" }?.let { standInJson.decodeFromString<T>(it) }

internal fun RoutingContext.path(name: String): String = requireNotNull(call.parameters[name])
internal fun RoutingContext.query(name: String): String? = call.request.queryParameters[name]

internal fun RoutingContext.limit(default: Int, max: Int): Int {
    val raw = query("limit") ?: return default
    return raw.toIntOrNull()?.takeIf { it in 1..max } ?: invalid("messaging_limit_invalid")
}

/** Cursors are "before:<sequence>"; null starts at the newest. */
internal fun RoutingContext.cursorBefore(): Long =
    query("cursor")?.takeIf(String::isNotBlank)?.let {
        it.removePrefix("before:").toLongOrNull()?.takeIf { seq -> it.startsWith("before:") && seq > 0 }
            ?: invalid("messaging_cursor_invalid")
    } ?: Long.MAX_VALUE

private val random = SecureRandom()
private val IsoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

internal fun nowSeconds(): Long = System.currentTimeMillis() / 1_000
internal fun iso(millis: Long): String = IsoFormat.format(Instant.ofEpochMilli(millis))
internal fun isoNow(): String = iso(System.currentTimeMillis())

/** [bytes] random bytes in base64url without padding: 32 give the 43 characters of a ticket. */
internal fun randomToken(bytes: Int = 32): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

/** Ids follow the client's resource-id rule: a letter first, 8 to 128 characters. */
internal fun newId(prefix: String): String = prefix + "-" + randomToken(12)

internal fun newOtp(): String = (random.nextInt(900_000) + 100_000).toString()
