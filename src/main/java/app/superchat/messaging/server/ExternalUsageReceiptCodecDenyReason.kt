/*
 * Reasons decoding a stored receipt is refused: malformed data, an unsupported version, or a
 * checksum mismatch.
 */
package app.superchat.messaging.server

enum class ExternalUsageReceiptCodecDenyReason {
    MALFORMED,
    UNSUPPORTED_VERSION,
    CHECKSUM_MISMATCH,
}
