/*
 * Tracks trusted-device auth event IDs in two bounded lists: record queues a new ID as pending,
 * complete moves it into a capped history, and construction validates every instance.
 */
package app.superchat

import kotlinx.serialization.Serializable

@Serializable
data class TrustedDeviceAuthIngressState(
    val pendingEventIds: List<String> = emptyList(),
    val completedEventIds: List<String> = emptyList(),
) {
    init {
        // These caps match the limits in record and complete, so the copies those methods return
        // pass these checks.
        require(pendingEventIds.size <= 32) { "trusted_device_auth_ingress_too_large" }
        require(completedEventIds.size <= 128) { "trusted_device_auth_history_too_large" }
        (pendingEventIds + completedEventIds).forEach { eventId ->
            require(TrustedDeviceAuthEventId.matches(eventId)) { "trusted_device_auth_event_invalid" }
        }
        require(pendingEventIds.distinct().size == pendingEventIds.size) {
            "trusted_device_auth_event_duplicate"
        }
        require(completedEventIds.distinct().size == completedEventIds.size) {
            "trusted_device_auth_completion_duplicate"
        }
        // An ID is either pending or completed, never both.
        require(pendingEventIds.none { it in completedEventIds }) { "trusted_device_auth_event_already_completed" }
    }

    fun record(eventId: String): Pair<TrustedDeviceAuthIngressState, Boolean> {
        require(TrustedDeviceAuthEventId.matches(eventId)) { "trusted_device_auth_event_invalid" }
        // Returns false with no change for duplicates, completed IDs or a full queue; for example,
        // a 33rd pending ID is dropped.
        if (eventId in pendingEventIds || eventId in completedEventIds || pendingEventIds.size == 32) {
            return this to false
        }
        return copy(pendingEventIds = pendingEventIds + eventId) to true
    }

    fun complete(eventId: String): TrustedDeviceAuthIngressState {
        // Unknown or already-completed IDs leave the state unchanged.
        if (eventId !in pendingEventIds) return this
        // Move the event into the history, keeping only the most recent 128 completions.
        return copy(
            pendingEventIds = pendingEventIds.filterNot { it == eventId },
            completedEventIds = (completedEventIds.filterNot { it == eventId } + eventId).takeLast(128),
        )
    }
}
