/*
 * Tracks the latest mutation request for each target key so that responses from older requests can
 * be dropped. next gives each new request a higher generation and stores it as that target's
 * latest. finish clears the entry only if no newer request has replaced it. invalidate forgets
 * every target. owns accepts a response only while its fence is still the latest and its room and
 * session still match.
 */
package app.superchat

internal class AndroidScheduledMessagingMutationGate {
    private var generation = 0L
    private val latestGenerationByTarget = mutableMapOf<String, Long>()

    fun next(
        session: AndroidCallHistorySessionFence,
        roomId: String,
        targetKey: String,
    ): AndroidScheduledMessagingMutationFence {
        generation += 1L
        latestGenerationByTarget[targetKey] = generation
        return AndroidScheduledMessagingMutationFence(
            session = session,
            roomId = roomId,
            targetKey = targetKey,
            requestGeneration = generation,
        )
    }

    fun invalidate() {
        generation += 1L
        latestGenerationByTarget.clear()
    }

    fun finish(expected: AndroidScheduledMessagingMutationFence) {
        // If a newer request superseded this fence, the newer entry stays in place.
        if (latestGenerationByTarget[expected.targetKey] == expected.requestGeneration) {
            latestGenerationByTarget.remove(expected.targetKey)
        }
    }

    fun owns(
        expected: AndroidScheduledMessagingMutationFence,
        currentAuthenticationEpoch: Long,
        currentTenantId: String?,
        currentUserId: String?,
        currentSessionMarker: Any?,
        currentRoomId: String?,
    ): Boolean = latestGenerationByTarget[expected.targetKey] == expected.requestGeneration &&
        expected.roomId == currentRoomId &&
        callHistoryResponseBelongsToSession(
            expected = expected.session,
            currentAuthenticationEpoch = currentAuthenticationEpoch,
            currentTenantId = currentTenantId,
            currentUserId = currentUserId,
            currentSessionMarker = currentSessionMarker,
        )
}
