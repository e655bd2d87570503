/*
 * Outcome of a ledger append; the result factories pair APPENDED and REPLAYED with Accepted.
 */
package app.superchat.messaging.server

enum class UsageLedgerAppendOutcome { APPENDED, REPLAYED, DENIED }
