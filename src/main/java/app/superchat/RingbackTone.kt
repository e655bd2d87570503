package app.superchat

import android.media.ToneGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Repeats the ringback tone every 4 seconds while the scope is active; playback errors are only reported.
internal suspend fun CoroutineScope.playRingbackTone(tone: ToneGenerator) {
    while (isActive) {
        // startTone returns without waiting, so each cycle is 1 second of tone and 3 seconds of
        // silence.
        runCatching { tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1_000) }
            .exceptionOrNull()?.let { error ->
                AndroidCallDiagnostics.failure(AndroidCallPhase.Ringing, "ringback_play", error)
            }
        // Cancelling the scope ends the loop during this delay.
        delay(4_000)
    }
}
