/*
 * Serializable disappearing-message policy whose init rejects any instance where enabled and the
 * presence of a lifetime disagree.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class DisappearingMessagePolicyDto(
    val enabled: Boolean = false,
    val lifetime: DisappearingMessageLifetime? = null,
) {
    init {
        require(enabled == (lifetime != null)) { "disappearing_message_policy_invalid" }
    }
}
