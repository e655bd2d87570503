/*
 * Closed set of three outcomes: Create, Replay carrying an existing report id, or Conflict.
 */
package app.superchat.messaging.domain

sealed interface SafetyReportIdempotencyDecision {
    data object Create : SafetyReportIdempotencyDecision

    data class Replay(
        val reportId: String,
    ) : SafetyReportIdempotencyDecision

    data object Conflict : SafetyReportIdempotencyDecision
}
