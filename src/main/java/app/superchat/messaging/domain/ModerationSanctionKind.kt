/*
 * Lists the kinds of moderation sanction for serialization.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModerationSanctionKind {
    /**
     * The serialized name differs from the Kotlin constant name.
     */
    @SerialName("messaging_suspension")
    MessagingSuspension,
}
