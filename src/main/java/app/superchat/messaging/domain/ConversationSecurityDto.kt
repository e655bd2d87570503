/*
 * Conversation security modes, each serialized as the lowercase string named in its SerialName
 * annotation.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConversationSecurityDto {
    @SerialName("standard")
    Standard,
    @SerialName("e2ee")
    EndToEndEncrypted,
}
