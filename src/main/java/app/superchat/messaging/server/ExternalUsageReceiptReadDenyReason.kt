/*
 * Reasons a receipt read is denied: an invalid request or corrupt data.
 */
package app.superchat.messaging.server

enum class ExternalUsageReceiptReadDenyReason {
    INVALID_REQUEST,
    CORRUPT,
}
