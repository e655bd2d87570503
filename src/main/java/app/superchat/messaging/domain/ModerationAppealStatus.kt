/*
 * Lists the moderation appeal states, each serialized by kotlinx.serialization under its lowercase
 * SerialName, not its Kotlin constant name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModerationAppealStatus {
    @SerialName("submitted")
    Submitted,

    @SerialName("resolved")
    Resolved,

    @SerialName("dismissed")
    Dismissed
}
