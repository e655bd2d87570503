/*
 * Reasons a receipt purge is refused: an invalid request or corrupt data.
 */
package app.superchat.messaging.server

enum class ExternalUsageReceiptPurgeDenyReason {
    INVALID_REQUEST,
    CORRUPT,
}
