/*
 * Store answers to a claim; only FIRST leads to admission.
 */
package app.superchat.messaging.server

internal enum class LiveKitWebhookReplayStoreOutcome {
    FIRST,
    REPLAY,
    CONFLICT,
    LIMIT_REACHED,
}
