/*
 * Serializable expiry timestamp in epoch seconds, validated whenever an instance is constructed.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class DisappearingMessageDeadlineDto(
    val expiresAtEpochSeconds: Long,
) {
    init {
        // Zero or negative seconds throw IllegalArgumentException, so no instance holds them.
        require(expiresAtEpochSeconds > 0) {
            "disappearing_message_expiry_invalid"
        }
    }
}
