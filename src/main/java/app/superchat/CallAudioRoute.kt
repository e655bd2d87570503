/*
 * Audio output routes a call can use, plus an Unknown value.
 */
package app.superchat

enum class CallAudioRoute { Earpiece, Speaker, Bluetooth, Wired, Unknown }
