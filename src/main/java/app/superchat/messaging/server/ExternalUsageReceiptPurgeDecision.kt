/*
 * Result of a receipt purge: disabled, denied with a purge deny reason, or completed with a purge
 * outcome.
 */
package app.superchat.messaging.server

sealed interface ExternalUsageReceiptPurgeDecision {
    data object Disabled : ExternalUsageReceiptPurgeDecision
    class Denied(val reason: ExternalUsageReceiptPurgeDenyReason) : ExternalUsageReceiptPurgeDecision
    class Completed(val outcome: ExternalUsageReceiptPurgeOutcome) : ExternalUsageReceiptPurgeDecision
}
