/*
 * Kinds of safety report target, serialized as the lowercase strings given in @SerialName.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SafetyReportTargetKind {
    @SerialName("user")
    User,

    @SerialName("message")
    Message,
}
