/*
 * Lists the moderation decisions, each serialized under its snake_case SerialName, such as
 * start_review for StartReview.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModerationDecision {
    @SerialName("start_review")
    StartReview,

    @SerialName("resolve")
    Resolve,

    @SerialName("dismiss")
    Dismiss
}
