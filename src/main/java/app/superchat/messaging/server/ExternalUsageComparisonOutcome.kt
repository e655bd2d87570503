/*
 * How the ledger total compares with the provider aggregate: equal, within tolerance, below, or
 * above.
 */
package app.superchat.messaging.server

enum class ExternalUsageComparisonOutcome {
    EXACT_MATCH,
    WITHIN_EXPLICIT_TOLERANCE,
    LEDGER_BELOW_PROVIDER,
    LEDGER_ABOVE_PROVIDER,
}
