/*
 * Lists the states of a phone recovery request and maps each to its lowercase,
 * underscore-separated string, so JSON "pending_verification" decodes to PendingVerification.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PhoneRecoveryStatus {
    @SerialName("pending_verification")
    PendingVerification,

    @SerialName("cooling")
    Cooling,

    @SerialName("completed")
    Completed,

    @SerialName("cancelled")
    Cancelled,

    @SerialName("failed")
    Failed,

    @SerialName("expired")
    Expired,
}
