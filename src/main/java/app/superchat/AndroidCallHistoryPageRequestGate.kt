/*
 * Numbers call-history page requests so that stale responses can be rejected. next and invalidate
 * both advance one shared counter, so owns accepts only the most recently issued fence, and only
 * until invalidate runs.
 */
package app.superchat

class AndroidCallHistoryPageRequestGate {
    private var generation = 0L

    fun next(session: AndroidCallHistorySessionFence): AndroidCallHistoryPageRequestFence =
        AndroidCallHistoryPageRequestFence(
            session = session,
            requestGeneration = ++generation,
        )

    fun invalidate() {
        generation += 1L
    }

    /**
     * Both the generation match and callHistoryResponseBelongsToSession, run on the fence's
     * session against the current values, must hold.
     */
    fun owns(
        expected: AndroidCallHistoryPageRequestFence,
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
