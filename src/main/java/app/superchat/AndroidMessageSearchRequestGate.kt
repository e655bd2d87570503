package app.superchat

/**
 * Generation counter for message search requests: each request gets a new
 * generation, [invalidate] makes outstanding requests stale, and [owns] accepts
 * a response only for the latest request within the current session.
 */
internal class AndroidMessageSearchRequestGate {
    private var generation = 0L

    fun next(session: AndroidCallHistorySessionFence): AndroidMessageSearchRequestFence {
        // Increments before issuing, so each fence carries a generation no earlier fence has.
        generation += 1
        return AndroidMessageSearchRequestFence(session, generation)
    }

    fun invalidate() {
        // Bumps without issuing a fence, so every fence already issued fails owns until next is
        // called again.
        generation += 1
    }

    fun owns(
        expected: AndroidMessageSearchRequestFence,
        currentAuthenticationEpoch: Long,
        currentTenantId: String?,
        currentUserId: String?,
        currentSessionMarker: Any?,
    ): Boolean =
        expected.requestGeneration == generation &&
            callHistoryResponseBelongsToSession(
                expected = expected.session,
                currentAuthenticationEpoch = currentAuthenticationEpoch,
                currentTenantId = currentTenantId,
                currentUserId = currentUserId,
                currentSessionMarker = currentSessionMarker,
            )
}
