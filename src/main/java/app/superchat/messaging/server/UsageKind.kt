/*
 * Kinds of metered usage that ledger events and aggregate queries are keyed by.
 */
package app.superchat.messaging.server

enum class UsageKind {
    ACTIVE_SEAT_SNAPSHOT,
    STORED_BYTES_SNAPSHOT,
    INGRESS_BYTES,
    EGRESS_BYTES,
    PARTICIPANT_DURATION,
    RECORDER_DURATION,
    AI_ACTIONS,
    AI_TOKENS,
}
