/*
 * Serializable call details for a chat room: conference id, provider and join URLs.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * When decoding, only webRtcUrl, media and invitationId may be absent; they default to null, Video
 * and null.
 */
@Serializable
data class CallSessionDto(
    val roomId: String,
    val roomKind: RoomKind,
    val provider: String,
    val conferenceId: String,
    val appJoinUrl: String,
    val webJoinUrl: String,
    val webRtcUrl: String? = null,
    val media: CallMedia = CallMedia.Video,
    val invitationId: String? = null,
)
