/*
 * Holds one proposed reservation against a LiveKit pool; bindingFor checks its tenant, deployment,
 * pool and expected policy revision against a pool selection.
 */
package app.superchat.messaging.server

class LiveKitCapacityReservation(
    internal val tenantId: String,
    internal val deploymentId: String,
    val poolId: String,
    val capacityClass: LiveKitCapacityClass,
    val expectedPolicyRevision: Long,
    val participantDelta: Int,
    val publisherDelta: Int,
    val participantCountAfter: Int,
    val publisherCountAfter: Int,
    val canPublish: Boolean,
    val serverRecordingMode: LiveKitServerRecordingMode,
)
