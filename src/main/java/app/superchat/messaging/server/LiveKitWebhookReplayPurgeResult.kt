/*
 * Reports how many expired claims one purge deleted and whether it stopped at its limit. A
 * negative count is rejected when the result is constructed.
 */
package app.superchat.messaging.server

internal class LiveKitWebhookReplayPurgeResult(
    val deletedCount: Int,
    val outcome: LiveKitWebhookReplayPurgeOutcome,
) {
    init {
        require(deletedCount >= 0) {
            "livekit_webhook_replay_purge_count_invalid"
        }
    }

    override fun toString(): String =
        "LiveKitWebhookReplayPurgeResult(deletedCount=$deletedCount,outcome=$outcome)"
}
