/*
 * Pairs a LiveKit capacity operation outcome with an optional reason, which defaults to null.
 */
package app.superchat.messaging.server

internal data class OperationClassification(
    val outcome: LiveKitCapacityOperationOutcome,
    val reason: LiveKitCapacityOperationReason? = null,
)
