/*
 * Reasons carried by the Denied outcomes of both decode and encode decisions.
 */
package app.superchat.messaging.server

enum class PersonalBackupWireDenyReason {
    INVALID_INPUT,
    UNSUPPORTED_VERSION,
    UNKNOWN_OR_NON_CANONICAL_FIELDS,
    DIGEST_MISMATCH,
    REPLAY_OR_FORK,
    BOUNDS_EXCEEDED,
    UNSUPPORTED_DATA_CLASS,
}
