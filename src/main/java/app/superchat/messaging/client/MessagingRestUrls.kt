/*
 * Builds REST URLs, path-safe ids and bearer headers for messaging requests; bad input throws
 * before any network call. For example, the base " base// " with the path "/rooms" gives
 * "base/api/v1/rooms". The path must bring its own leading slash.
 */
package app.superchat.messaging.client

import app.superchat.messaging.resourceIdPattern

/**
 * REST paths live under `{baseUrl}/api/v1`, beside the WebSocket (`/api/v1/ws/chat`) and the auth
 * API (`/api/v1/auth`). Surrounding whitespace and trailing slashes of the base are dropped.
 */
internal fun messagingRestUrl(baseUrl: String, path: String): String =
    baseUrl.trim().trimEnd('/') + "/api/v1" + path

/**
 * Ids go into URL paths, so only resource ids pass; anything else throws before a request is built.
 */
internal fun checkedResourceId(value: String): String {
    // Throws IllegalArgumentException with a fixed code and returns the id unchanged when it
    // passes.
    require(resourceIdPattern.matches(value)) { "messaging_resource_id_invalid" }
    return value
}

/**
 * The Authorization value for the session's access token. Without a session or token no request
 * is sent.
 */
internal fun messagingBearerHeader(session: MessagingAuthSession?): String {
    // A whitespace-only token counts as missing and throws IllegalStateException.
    val token = session?.token?.takeIf(String::isNotBlank)
        ?: throw IllegalStateException("messaging_session_required")
    return "Bearer $token"
}
