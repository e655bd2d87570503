// Microphone stand-in (a device, not rebuilt): a Robolectric shadow of MediaRecorder that records silence into the app's output file.
package app.superchat.stubs

import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * Robolectric's MediaRecorder writes no output file. Like a recorder, this one writes to the file
 * that the app set, between start() and stop(), as many bytes as the configured audio bit rate
 * gives for the time recorded, capped by the max file size that the app set. The bytes are
 * silence. Registered for every Robolectric run in robolectric.properties.
 */
@Implements(MediaRecorder::class)
class MicrophoneStandIn : ShadowMediaRecorder() {
    private var startedAtNanos = 0L

    @Implementation
    override fun start() {
        super.start()
        File(outputPath).writeBytes(ByteArray(0))
        startedAtNanos = System.nanoTime()
    }

    @Implementation
    override fun stop() {
        if (state == ShadowMediaRecorder.STATE_RECORDING) {
            val recorded = audioEncodingBitRate.toLong() * (System.nanoTime() - startedAtNanos) / 8_000_000_000L
            // The file holds only zero bytes with no container header, whereas a real
            // MediaRecorder writes encoded audio in a format a player can parse.
            val bytes = if (maxFileSize > 0) minOf(recorded, maxFileSize) else recorded
            // Growing the file fills it with zero bytes.
            RandomAccessFile(outputPath, "rw").use { it.setLength(bytes) }
        }
        super.stop()
    }
}
