/*
 * Holds a finished voice note's file name and its recorded bytes.
 */
package app.superchat

data class AndroidVoiceRecording(val fileName: String, val bytes: ByteArray)
