/*
 * Carries one profile push event and flattens it into the string map used as a push data payload.
 * The init block throws IllegalArgumentException for an eventId that ProfilePushEventId rejects or
 * a routeGeneration of zero or less, so the payload only ever holds a checked id and a positive
 * generation.
 */
package app.superchat.messaging.server

data class OpaqueProfilePushSignal(
    val eventId: String,
    val type: ProfilePushEventType,
    val profileHandle: OpaqueProfileHandle,
    val sessionFence: OpaquePushSessionFence,
    val routeGeneration: Long,
) {
    init {
        require(ProfilePushEventId.matches(eventId)) { "profile_push_event_id_invalid" }
        require(routeGeneration > 0L) { "profile_push_generation_invalid" }
    }

    fun asDataPayload(): Map<String, String> =
        mapOf(
            "v" to "1",
            "type" to type.wireValue,
            "eventId" to eventId,
            "profileHandle" to profileHandle.value,
            "sessionFence" to sessionFence.value,
            "routeGeneration" to routeGeneration.toString(),
        )
}
