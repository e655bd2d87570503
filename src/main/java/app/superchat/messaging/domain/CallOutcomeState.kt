/*
 * Names the stages of a call; kotlinx.serialization reads and writes each as the lowercase string
 * in its SerialName, not as the Kotlin constant name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CallOutcomeState {
    @SerialName("preparing")
    Preparing,

    @SerialName("ringing")
    Ringing,

    @SerialName("connected")
    Connected,

    @SerialName("declined")
    Declined,

    @SerialName("unanswered")
    Unanswered,

    @SerialName("failed")
    Failed,

    @SerialName("ended")
    Ended,
}
