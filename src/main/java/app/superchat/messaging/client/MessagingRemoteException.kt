package app.superchat.messaging.client

import io.ktor.http.HttpStatusCode

/**
 * A messaging call answered with a non-2xx status. code is the server's error code when its body
 * carried one; retryAfterMillis is the Retry-After delay (1..60 s) when the server sent one.
 */
class MessagingRemoteException(
    val status: HttpStatusCode,
    val code: String? = null,
    val retryAfterMillis: Long? = null,
) : RuntimeException(code ?: "messaging_http_${status.value}")
