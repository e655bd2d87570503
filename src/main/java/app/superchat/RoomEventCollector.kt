/*
 * Turns LiveKit room events into state changes on the call activity: remote presence, the
 * displayed remote video track and the call phase. When a participant arrives, any pending absence
 * timeout is cancelled and the call is marked connected. Departures and reconnects recompute
 * presence from the room's current remote participants and pass an empty room to
 * handleRemoteAbsence. A disconnect counts as a network failure only when the activity is not
 * already ending. Any event type not listed here is ignored.
 */
package app.superchat

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.FlowCollector

internal class RoomEventCollector(
    private val activity: LiveKitCallActivity
) : FlowCollector<RoomEvent> {
    override suspend fun emit(event: RoomEvent) {
        when (event) {
            is RoomEvent.Connected -> {
                AndroidCallDiagnostics.event(AndroidCallPhase.Connecting, "rtc_event_connected")
            }
            is RoomEvent.ParticipantConnected -> {
                // Cancel before clearing the field, so a pending absence timeout cannot fire after
                // someone has joined.
                activity.remoteAbsenceTimeout?.cancel()
                activity.remoteAbsenceTimeout = null
                activity.remotePresent = true
                activity.transitionTo(AndroidCallPhase.Connected)
            }
            is RoomEvent.ParticipantDisconnected -> {
                // Presence is recomputed from the room instead of being set to false, because
                // other remote participants may still be present.
                activity.remotePresent = activity.room.remoteParticipants.isNotEmpty()
                if (!activity.remotePresent) {
                    activity.handleRemoteAbsence()
                }
            }
            is RoomEvent.TrackSubscribed -> {
                val track = event.track
                if (track is VideoTrack) {
                    activity.remoteVideo = track
                    AndroidCallDiagnostics.event(AndroidCallPhase.Connected, "remote_video_subscribed")
                }
            }
            is RoomEvent.TrackUnsubscribed -> {
                // The field is cleared only when the dropped track is the one shown; other tracks
                // leave remoteVideo unchanged.
                if (activity.remoteVideo == event.track) activity.remoteVideo = null
            }
            is RoomEvent.Reconnecting -> {
                activity.transitionTo(AndroidCallPhase.Reconnecting)
            }
            is RoomEvent.Reconnected -> {
                activity.remotePresent = activity.room.remoteParticipants.isNotEmpty()
                if (activity.remotePresent) {
                    activity.remoteAbsenceTimeout?.cancel()
                    activity.remoteAbsenceTimeout = null
                    activity.transitionTo(AndroidCallPhase.Connected)
                } else {
                    activity.handleRemoteAbsence()
                }
            }
            is RoomEvent.Disconnected -> {
                if (!activity.ending) {
                    activity.terminateWithFailure(
                        message = "Соединение прервано",
                        reason = AndroidCallEndReason.NetworkFailed,
                    )
                }
            }
            is RoomEvent.FailedToConnect -> {
                activity.failConnection(
                    message = "Не удалось подключиться",
                    reason = AndroidCallEndReason.RtcConnectionFailed,
                    error = event.error,
                )
            }
            else -> Unit
        }
    }
}
