package app.superchat

/** Room-scoped state for the Android links view. */
data class AndroidRoomLinksState(
    val roomId: String? = null,
    val generation: Long = 0L,
    val entries: List<AndroidRoomLink> = emptyList(),
    val nextCursor: String? = null,
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val expiredMessageIds: Set<String> = emptySet(),
)
