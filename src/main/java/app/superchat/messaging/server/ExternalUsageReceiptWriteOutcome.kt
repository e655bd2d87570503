/*
 * Whether an accepted receipt write was newly applied or replayed.
 */
package app.superchat.messaging.server

enum class ExternalUsageReceiptWriteOutcome {
    APPLIED,
    REPLAYED,
}
