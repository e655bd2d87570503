/*
 * The two kinds of receipt mutation: a write, or none for an exact replay.
 */
package app.superchat.messaging.server

enum class ExternalUsageReceiptMutation {
    WRITE,
    NONE_EXACT_REPLAY,
}
