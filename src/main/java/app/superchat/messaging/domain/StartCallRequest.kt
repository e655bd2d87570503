/*
 * Serializable call-start request; missing fields decode to Video media and a null client call id.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class StartCallRequest(
    val media: CallMedia = CallMedia.Video,
    val clientCallId: String? = null,
)
