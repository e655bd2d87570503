/*
 * Throws IllegalArgumentException with a code unless the message is live, non-disappearing,
 * unencrypted and not a poll.
 */
package app.superchat.messaging.domain

fun MessageDto.requireForwardable() {
    require(deletedAt == null && expiredAtEpochSeconds == null) {
        "messaging_forward_source_unavailable"
    }
    require(expiresAtEpochSeconds == null) {
        "messaging_forward_disappearing_unsupported"
    }
    require(contentEnvelope == null) {
        "messaging_forward_encrypted_unsupported"
    }
    require(poll == null) { "messaging_forward_poll_unsupported" }
}
