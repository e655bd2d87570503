/*
 * Writes call diagnostics to the Android log under one tag: info level for milestones and warning
 * level for failures. Each line reads as the phase's enum name followed by the code.
 */
package app.superchat

import android.util.Log

/**
 * Logs call milestones and failures by phase and a fixed code; a failure logs only its type.
 */
internal object AndroidCallDiagnostics {
    fun event(phase: AndroidCallPhase, code: String) {
        Log.i("SuperchatCall", "${phase.name} $code")
    }

    fun failure(phase: AndroidCallPhase, code: String, error: Throwable) {
        Log.w("SuperchatCall", "${phase.name} $code failed (${sanitizedFailureType(error)})")
    }
}
