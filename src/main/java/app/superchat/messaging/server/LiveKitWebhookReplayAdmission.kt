/*
 * Decides whether a webhook event may be admitted once by running a fixed sequence of checks, and
 * stops at the first one that fails. The sequence is: the enabled flag, parsing the claim, reading
 * the clock, an age window, a future-skew window, and finally an atomic claim in the injected
 * store. Every failure comes back as a Denied decision with a reason instead of a thrown
 * exception, except coroutine cancellation. The store is only called after all the local checks
 * pass.
 */
package app.superchat.messaging.server

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class LiveKitWebhookReplayAdmission(
    private val store: LiveKitWebhookReplayStore,
    private val config: LiveKitWebhookReplayAdmissionConfig = LiveKitWebhookReplayAdmissionConfig(),
    private val nowEpochSeconds: () -> Long,
) {
    suspend fun admit(
        eventIdDigest: String,
        eventAtEpochSeconds: Long,
        authorityFingerprint: String,
    ): LiveKitWebhookReplayDecision {
        // While disabled, nothing is parsed or stored.
        if (!config.enabled) return LiveKitWebhookReplayDecision.Disabled

        // A null from parse means the claim's fields were rejected.
        val event = LiveKitVerifiedWebhookReplayClaim.parse(
            eventIdDigest = eventIdDigest,
            eventAtEpochSeconds = eventAtEpochSeconds,
            authorityFingerprint = authorityFingerprint,
        ) ?: return denied(LiveKitWebhookReplayDenyReason.EVENT_INVALID)

        // Cancellation is rethrown so the coroutine still cancels. Any other clock failure, or a
        // negative time, denies the event as STORE_UNAVAILABLE.
        val nowSeconds = try {
            nowEpochSeconds()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return denied(LiveKitWebhookReplayDenyReason.STORE_UNAVAILABLE)
        }.takeIf { it >= 0L } ?: return denied(LiveKitWebhookReplayDenyReason.STORE_UNAVAILABLE)

        // Example: with now=1000 and a maximum age of 300, the oldest accepted time is 700, so an
        // event at 699 is too old. With now=100 the result is clamped to 0 rather than going
        // negative.
        val oldestAcceptedEpochSeconds = (nowSeconds - config.maximumAgeSeconds)
            .coerceAtLeast(0L)
        if (eventAtEpochSeconds < oldestAcceptedEpochSeconds) {
            return denied(LiveKitWebhookReplayDenyReason.EVENT_TOO_OLD)
        }
        // Clamp instead of overflowing when adding the allowed future skew.
        val newestAcceptedEpochSeconds = if (nowSeconds > Long.MAX_VALUE - config.maximumFutureSkewSeconds) {
            Long.MAX_VALUE
        } else {
            nowSeconds + config.maximumFutureSkewSeconds
        }
        // With now=1000 and a skew of 300, the newest accepted time is 1300. An event at 1301 is
        // denied.
        if (eventAtEpochSeconds > newestAcceptedEpochSeconds) {
            return denied(LiveKitWebhookReplayDenyReason.EVENT_TOO_FAR_IN_FUTURE)
        }

        val claimOutcome = try {
            withTimeout(config.operationTimeoutMillis) {
                store.claim(event, config.replayRetentionSeconds)
            }
        } catch (_: TimeoutCancellationException) {
            return denied(LiveKitWebhookReplayDenyReason.OPERATION_TIMEOUT)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return denied(LiveKitWebhookReplayDenyReason.STORE_UNAVAILABLE)
        }

        // FIRST is the only store outcome that admits the event. Every other outcome maps to its
        // matching deny reason.
        return when (claimOutcome) {
            LiveKitWebhookReplayStoreOutcome.FIRST -> LiveKitWebhookReplayDecision.First
            LiveKitWebhookReplayStoreOutcome.REPLAY ->
                denied(LiveKitWebhookReplayDenyReason.EVENT_REPLAYED)
            LiveKitWebhookReplayStoreOutcome.CONFLICT ->
                denied(LiveKitWebhookReplayDenyReason.EVENT_CONFLICT)
            LiveKitWebhookReplayStoreOutcome.LIMIT_REACHED ->
                denied(LiveKitWebhookReplayDenyReason.STORE_LIMIT_REACHED)
        }
    }

    private fun denied(reason: LiveKitWebhookReplayDenyReason): LiveKitWebhookReplayDecision.Denied =
        LiveKitWebhookReplayDecision.Denied(reason)
}
