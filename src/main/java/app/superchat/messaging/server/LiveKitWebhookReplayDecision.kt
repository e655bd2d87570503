/*
 * Result of one admission attempt: disabled, first sighting, or denied with a reason.
 */
package app.superchat.messaging.server

internal sealed interface LiveKitWebhookReplayDecision {
    data object Disabled : LiveKitWebhookReplayDecision

    data object First : LiveKitWebhookReplayDecision

    /**
     * Denied does not override equals, so compare reason instead of comparing instances.
     */
    class Denied(reason: LiveKitWebhookReplayDenyReason) : LiveKitWebhookReplayDecision {
        val reason: LiveKitWebhookReplayDenyReason = reason
        override fun toString(): String = "LiveKitWebhookReplayDecision.Denied(reason=$reason)"
    }
}
