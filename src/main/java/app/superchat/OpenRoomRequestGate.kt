package app.superchat

/**
 * Ensures that only the newest request counts as current.
 * Any request begun earlier, or issued before an invalidation, becomes inert.
 */
internal class OpenRoomRequestGate {
    /**
     * Holds the only generation that can be current; it never decreases.
     */
    private var latestGeneration = 0L

    /**
     * Pre-increment gives every request a new generation, so beginning one makes all earlier
     * requests stale.
     */
    fun begin(roomId: String): OpenRoomRequest =
        OpenRoomRequest(
            generation = ++latestGeneration,
            roomId = roomId
        )

    fun isCurrent(request: OpenRoomRequest, selectedRoomId: String?): Boolean =
        request.generation == latestGeneration && request.roomId == selectedRoomId

    /**
     * Advances the generation without issuing a request, so no request begun so far can pass
     * isCurrent again.
     */
    fun invalidate() {
        latestGeneration += 1
    }
}
