/*
 * Holds the admission limits and checks them on construction, so a bad combination fails with
 * require's IllegalArgumentException. The defaults keep admission disabled.
 */
package app.superchat.messaging.server

internal class LiveKitWebhookReplayAdmissionConfig(
    val enabled: Boolean = false,
    val maximumAgeSeconds: Long = 300,
    val maximumFutureSkewSeconds: Long = 300,
    val replayRetentionSeconds: Long = 600,
    val operationTimeoutMillis: Long = 1_000,
) {
    init {
        require(maximumAgeSeconds in 1..3_600) {
            "livekit_webhook_maximum_age_invalid"
        }
        require(maximumFutureSkewSeconds in 0..300) {
            "livekit_webhook_future_skew_invalid"
        }
        require(replayRetentionSeconds in 1..86_400) {
            "livekit_webhook_replay_retention_invalid"
        }
        // With the defaults, 300 + 300 = 600, which exactly meets the default retention of 600.
        // Raising the age or the skew without raising retention makes construction fail.
        require(replayRetentionSeconds >= maximumAgeSeconds + maximumFutureSkewSeconds) {
            "livekit_webhook_replay_retention_insufficient"
        }
        require(operationTimeoutMillis in 250..5_000) {
            "livekit_webhook_replay_timeout_invalid"
        }
    }
}
