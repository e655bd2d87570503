/*
 * Reasons an admission can be denied, covering both event checks and store failures.
 */
package app.superchat.messaging.server

internal enum class LiveKitWebhookReplayDenyReason {
    EVENT_INVALID,
    EVENT_TOO_OLD,
    EVENT_TOO_FAR_IN_FUTURE,
    EVENT_REPLAYED,
    EVENT_CONFLICT,
    STORE_LIMIT_REACHED,
    STORE_UNAVAILABLE,
    OPERATION_TIMEOUT,
}
