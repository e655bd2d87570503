/*
 * Whether a purge finished or stopped at its limit.
 */
package app.superchat.messaging.server

internal enum class LiveKitWebhookReplayPurgeOutcome {
    COMPLETED,
    LIMIT_REACHED,
}
