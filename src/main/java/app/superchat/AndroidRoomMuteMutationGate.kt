/*
 * Issues numbered fences for room mute mutations and later checks a result against the latest
 * request, room and session; each next or invalidate call makes all earlier fences stale.
 */
package app.superchat

class AndroidRoomMuteMutationGate {
    private var generation: Long = 0

    fun next(
        session: AndroidCallHistorySessionFence,
        roomId: String
    ): AndroidRoomMuteMutationFence {
        generation += 1
        return AndroidRoomMuteMutationFence(
            session = session,
            roomId = roomId,
            requestGeneration = generation
        )
    }

    fun invalidate() {
        generation += 1
    }

    /**
     * True only if no next or invalidate ran since this fence was issued, the room still matches
     * and the session check passes.
     */
    fun owns(
        expected: AndroidRoomMuteMutationFence,
        currentAuthenticationEpoch: Long,
        currentTenantId: String?,
        currentUserId: String?,
        currentSessionMarker: Any?,
        currentRoomId: String?
    ): Boolean =
        expected.requestGeneration == generation &&
            expected.roomId == currentRoomId &&
            callHistoryResponseBelongsToSession(
                expected.session,
                currentAuthenticationEpoch,
                currentTenantId,
                currentUserId,
                currentSessionMarker
            )
}
