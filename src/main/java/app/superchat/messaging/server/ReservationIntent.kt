/*
 * Immutable value pairing a capacity binding with one reservation proposal: participant and
 * publisher deltas, counts after applying them, publish permission and recording mode.
 */
package app.superchat.messaging.server

data class ReservationIntent(
    val binding: LiveKitCapacityBinding,
    val participantDelta: Int,
    val publisherDelta: Int,
    val participantCountAfter: Int,
    val publisherCountAfter: Int,
    val canPublish: Boolean,
    val recordingMode: LiveKitServerRecordingMode,
) {
    companion object {
        /**
         * Copies each field of the proposal unchanged, so nothing is validated here; the
         * proposal's serverRecordingMode becomes recordingMode.
         */
        internal fun from(binding: LiveKitCapacityBinding, proposal: LiveKitCapacityReservation): ReservationIntent =
            ReservationIntent(
                binding = binding,
                participantDelta = proposal.participantDelta,
                publisherDelta = proposal.publisherDelta,
                participantCountAfter = proposal.participantCountAfter,
                publisherCountAfter = proposal.publisherCountAfter,
                canPublish = proposal.canPublish,
                recordingMode = proposal.serverRecordingMode,
            )
    }
}
