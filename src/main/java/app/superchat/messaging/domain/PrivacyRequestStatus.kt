/*
 * Lists the states a privacy request can report. Each constant is written and read as its
 * lowercase snake_case @SerialName string, not its Kotlin name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PrivacyRequestStatus {
    @SerialName("requested")
    Requested,

    @SerialName("processing")
    Processing,

    @SerialName("ready")
    Ready,

    @SerialName("completed")
    Completed,

    @SerialName("cancelled")
    Cancelled,

    /**
     * Changing a serial name means payloads carrying the old string no longer decode to this
     * constant.
     */
    @SerialName("blocked_legal_hold")
    BlockedLegalHold,

    @SerialName("failed")
    Failed,
}
