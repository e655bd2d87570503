package app.superchat

import app.superchat.messaging.domain.RoomDto

/**
 * Accepts only the successful `/rooms` response of the most recently begun request.
 *
 * Every call to [beginRequest] or [invalidate] makes all earlier requests stale.
 */
internal class AuthoritativeRoomsRefreshGate {
    private var latestRequestId = 0L

    fun beginRequest(): Long {
        latestRequestId += 1
        return latestRequestId
    }

    /**
     * A failed result is always null; a success is null when a newer request began or invalidate
     * ran afterwards.
     */
    fun acceptedSnapshot(requestId: Long, result: Result<List<RoomDto>>): List<RoomDto>? {
        val snapshot = result.getOrNull() ?: return null
        return snapshot.takeIf { requestId == latestRequestId }
    }

    fun invalidate() {
        latestRequestId += 1
    }
}
