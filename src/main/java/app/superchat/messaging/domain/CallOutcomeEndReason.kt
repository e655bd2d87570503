/*
 * Lists the ways a call can end; each value is encoded by its snake_case @SerialName, so renaming
 * a constant leaves the serialized form unchanged.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CallOutcomeEndReason {
    @SerialName("completed")
    Completed,

    @SerialName("declined")
    Declined,

    @SerialName("unanswered")
    Unanswered,

    @SerialName("cancelled")
    Cancelled,

    @SerialName("superseded")
    Superseded,

    /**
     * This value and the ones after it name failure kinds.
     */
    @SerialName("setup_failed")
    SetupFailed,

    @SerialName("rtc_connection_failed")
    RtcConnectionFailed,

    @SerialName("media_failed")
    MediaFailed,

    @SerialName("network_failed")
    NetworkFailed,

    @SerialName("unknown_failed")
    UnknownFailed,
}
