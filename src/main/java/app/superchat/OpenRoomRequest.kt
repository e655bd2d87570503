package app.superchat

/** Immutable ownership token for one visible room request. */
internal data class OpenRoomRequest(
    val generation: Long,
    val roomId: String
)
