/*
 * Records one microphone voice note at a time as AAC in MPEG-4, tied to a room id. start stores
 * recorder, file and room only once recording begins, stop checks the room and returns the file's
 * bytes, and cancel drops everything. All three are synchronized on the instance.
 */
package app.superchat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

class AndroidVoiceRecorder(context: Context) {
    private companion object {
        const val MaxVoiceNoteBytes = 25L * 1024L * 1024L
        const val AudioSampleRate = 44_100
        const val AudioBitRate = 64_000
        const val StaleRecordingMillis = 60L * 60L * 1000L
    }

    private val applicationContext = context.applicationContext
    /**
     * On construction, files in the folder last modified over an hour ago are deleted.
     */
    private val directory = File(applicationContext.cacheDir, "voice-notes").apply {
        mkdirs()
        listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > StaleRecordingMillis }?.forEach(File::delete)
    }
    private var recorder: MediaRecorder? = null
    private var output: File? = null
    private var roomId: String? = null

    @Synchronized
    @Throws(IOException::class)
    fun start(roomId: String, target: File = File(directory, "voice-${System.currentTimeMillis()}.m4a")) {
        // A second start while one is active throws, so stop or cancel must come first.
        check(recorder == null) { "voice_recording_already_active" }
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(applicationContext) else MediaRecorder()
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setAudioEncodingBitRate(AudioBitRate)
            mediaRecorder.setAudioSamplingRate(AudioSampleRate)
            mediaRecorder.setMaxFileSize(MaxVoiceNoteBytes)
            mediaRecorder.setOutputFile(target.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            // These fields are set only after start succeeds, so a failure leaves the object idle.
            recorder = mediaRecorder
            output = target
            this.roomId = roomId
        } catch (error: Throwable) {
            // On failure the recorder is reset and released and the partial file removed before
            // rethrowing.
            runCatching { mediaRecorder.reset() }
            mediaRecorder.release()
            target.delete()
            throw error
        }
    }

    @Synchronized
    fun stop(expectedRoomId: String): AndroidVoiceRecording {
        val activeRecorder = recorder ?: error("voice_recording_not_active")
        // A room mismatch throws before the recorder is touched, so the recording stays active.
        check(roomId == expectedRoomId) { "voice_recording_room_changed" }
        val file = requireNotNull(output)
        try {
            activeRecorder.stop()
        } catch (error: Throwable) {
            file.delete()
            throw error
        } finally {
            activeRecorder.release()
            recorder = null
            output = null
            roomId = null
        }
        try {
            val size = file.length()
            // The file is read whole into memory, and deleted whether or not its size is in range.
            require(size in 1..MaxVoiceNoteBytes) { "voice_recording_size_invalid" }
            return AndroidVoiceRecording(file.name, file.readBytes())
        } finally {
            file.delete()
        }
    }

    @Synchronized
    fun cancel() {
        // State is cleared before release, and an idle call only deletes nothing.
        val activeRecorder = recorder
        recorder = null
        roomId = null
        val file = output
        output = null
        if (activeRecorder != null) {
            runCatching { activeRecorder.reset() }
            activeRecorder.release()
        }
        file?.delete()
    }
}
