package app.superchat

/**
 * Identifies one call: the invitation together with the LiveKit conference it joins.
 */
internal data class AndroidLiveKitCallKey(
    val invitationId: String,
    val conferenceId: String,
)
