/*
 * Carries a call's new phase, plus an end reason when one applies.
 */
package app.superchat

data class AndroidCallLifecycleUpdate(
    val phase: AndroidCallPhase,
    val endReason: AndroidCallEndReason? = null,
)
