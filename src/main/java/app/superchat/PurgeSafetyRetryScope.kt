/*
 * Purges the pending safety-report retries for a scope; a null scope does nothing.
 */
package app.superchat

internal fun SuperchatViewModel.purgeSafetyRetryScope(scope: SafetyReportRetryScope?) {
    scope?.let(safetyReportRetries::purge)
}
