/*
 * Safety report states, serialized by their @SerialName strings, so renaming a constant keeps the
 * wire format.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SafetyReportStatus {
    @SerialName("submitted")
    Submitted,

    @SerialName("under_review")
    UnderReview,

    @SerialName("resolved")
    Resolved,

    @SerialName("dismissed")
    Dismissed,
}
