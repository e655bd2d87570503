/*
 * Call media kinds, serialized as the lowercase names "audio" and "video".
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CallMedia {
    @SerialName("audio")
    Audio,

    @SerialName("video")
    Video,
}
