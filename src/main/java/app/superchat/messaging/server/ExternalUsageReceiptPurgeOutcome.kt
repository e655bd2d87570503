/*
 * The two possible purge outcomes: completed, or stopped because a limit was reached.
 */
package app.superchat.messaging.server

enum class ExternalUsageReceiptPurgeOutcome {
    COMPLETED,
    LIMIT_REACHED,
}
