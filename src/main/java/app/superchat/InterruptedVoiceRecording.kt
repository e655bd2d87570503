/*
 * Holds an interrupted voice recording file with its identifier, room and size.
 */
package app.superchat

import java.io.File

data class InterruptedVoiceRecording(
    val id: String,
    val roomId: String,
    val file: File,
    val sizeBytes: Long
)
