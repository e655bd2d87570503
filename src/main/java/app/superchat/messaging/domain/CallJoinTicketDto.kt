/*
 * Serializable call-join data: provider, room and conference ids, server URL, access token, and
 * expiry in epoch seconds.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CallJoinTicketDto(
    val provider: String,
    val roomId: String,
    val conferenceId: String,
    val serverUrl: String,
    val accessToken: String,
    val expiresAtEpochSeconds: Long,
)
