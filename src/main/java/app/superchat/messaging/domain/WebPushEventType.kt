/*
 * Web push event kinds; each is encoded by its SerialName, so renaming a constant leaves the wire
 * format unchanged.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WebPushEventType {
    @SerialName("message")
    Message,

    @SerialName("mention")
    Mention,

    @SerialName("call_invite")
    CallInvite,

    @SerialName("call_response")
    CallResponse,

    @SerialName("personal_reminder")
    PersonalReminder,
}
