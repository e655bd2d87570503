/*
 * Poll states that serialize as the lowercase names "open" and "closed".
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Poll lifecycle status. */
@Serializable
enum class PollStatus {
    @SerialName("open")
    Open,

    @SerialName("closed")
    Closed,
}
