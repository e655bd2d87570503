package app.superchat.messaging.server

/**
 * The counters are var and change in place.
 */
internal data class PoolState(
    val binding: LiveKitCapacityBinding,
    var participantCount: Int,
    var publisherCount: Int,
    var occupancyRevision: Long,
)
