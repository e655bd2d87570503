/*
 * Direction of a ledger event's quantity: added or subtracted.
 */
package app.superchat.messaging.server

enum class UsageAdjustment {
    ADD,
    SUBTRACT,
}
