/*
 * Outcome of resolving an active LiveKit capacity lease: disabled, ready with evidence, or denied
 * with a reason. Ready's toString hides the evidence, so logging the decision does not print it.
 */
package app.superchat.messaging.server

sealed interface LiveKitCapacityActiveLeaseResolveDecision {
    data object Disabled : LiveKitCapacityActiveLeaseResolveDecision
    class Ready(val evidence: LiveKitCapacityResolvedLeaseEvidence) : LiveKitCapacityActiveLeaseResolveDecision {
        override fun toString(): String = "LiveKitCapacityActiveLeaseResolveDecision.Ready(REDACTED)"
    }
    class Denied(val reason: LiveKitCapacityActiveLeaseResolveDenyReason) :
        LiveKitCapacityActiveLeaseResolveDecision {
        override fun toString(): String = "LiveKitCapacityActiveLeaseResolveDecision.Denied(reason=$reason)"
    }
}
