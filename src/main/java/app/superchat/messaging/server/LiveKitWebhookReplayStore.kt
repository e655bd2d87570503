/*
 * Atomically records a claim for retentionSeconds and reports whether it was new.
 */
package app.superchat.messaging.server

internal interface LiveKitWebhookReplayStore {
    suspend fun claim(
        event: LiveKitVerifiedWebhookReplayClaim,
        retentionSeconds: Long,
    ): LiveKitWebhookReplayStoreOutcome
}
