/*
 * Ledger-versus-provider result, or REPLAYED for a replayed receipt write.
 */
package app.superchat.messaging.server

public enum class ExternalUsageReconciliationOutcome {
    EXACT_MATCH,
    WITHIN_EXPLICIT_TOLERANCE,
    LEDGER_BELOW_PROVIDER,
    LEDGER_ABOVE_PROVIDER,
    REPLAYED
}
