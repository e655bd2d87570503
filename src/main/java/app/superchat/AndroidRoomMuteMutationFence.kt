package app.superchat

/**
 * A room-notification mutation is valid only for the full account session and room that were
 * current when it was started.
 */
data class AndroidRoomMuteMutationFence(
    val session: AndroidCallHistorySessionFence,
    val roomId: String,
    val requestGeneration: Long
)
