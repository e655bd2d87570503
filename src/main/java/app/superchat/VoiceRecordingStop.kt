package app.superchat

import app.superchat.messaging.domain.RoomDto

/** Stops the room's voice recording; run on the IO dispatcher. */
internal class VoiceRecordingStop(
    private val model: SuperchatViewModel,
    private val room: RoomDto,
) {
    /**
     * Stops the recording for this room id; the upload path runs it on Dispatchers.IO.
     */
    operator fun invoke(): AndroidVoiceRecording =
        model.voiceRecorder.stop(room.id)
}
