/*
 * How a ledger rollup quantity relates to the authoritative source total.
 */
package app.superchat.messaging.server

enum class UsageReconciliationOutcome { MATCHED, LEDGER_BELOW_SOURCE, LEDGER_ABOVE_SOURCE }
