package app.superchat

import app.superchat.messaging.domain.AttachmentKind
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RoomDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stops recording on the IO dispatcher and uploads the bytes as an audio
 * attachment with an empty caption.
 */
internal class StopVoiceRecordingUpload(
    private val model: SuperchatViewModel,
    private val room: RoomDto,
) {
    suspend operator fun invoke(): MessageDto? {
        // Only the stop runs on IO; the upload continues in the caller's context.
        val recording = withContext(Dispatchers.IO) {
            VoiceRecordingStop(model, room)()
        }
        // The MIME type is always audio/mp4, whatever the file name. A null result comes from
        // uploadSelectedAttachment.
        return model.uploadSelectedAttachment(
            room = room,
            attachment = SelectedAttachment(
                fileName = recording.fileName,
                mimeType = "audio/mp4",
                kind = AttachmentKind.Audio,
                bytes = recording.bytes,
            ),
            body = "",
        )
    }
}
