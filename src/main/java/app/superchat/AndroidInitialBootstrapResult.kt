package app.superchat

import app.superchat.messaging.MessagingSessionDto
import app.superchat.messaging.domain.CallOutcomePage
import app.superchat.messaging.domain.RoomDto

/**
 * Result of the first Android bootstrap: either a ready session with its rooms
 * and call outcomes, or a policy destination to show instead.
 */
internal sealed interface AndroidInitialBootstrapResult {
    data class Ready(
        val session: MessagingSessionDto,
        val phoneDiscoverable: Boolean?,
        val rooms: List<RoomDto>,
        val callOutcomes: CallOutcomePage?,
    ) : AndroidInitialBootstrapResult

    /**
     * Carries only a startup destination, so this branch has no session, rooms or call outcomes.
     */
    data class Policy(val destination: AndroidStartupState) : AndroidInitialBootstrapResult
}
