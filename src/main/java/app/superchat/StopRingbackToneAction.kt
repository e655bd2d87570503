/*
 * No-argument callable that forwards to the activity's stopRingbackTone.
 */
package app.superchat

internal class StopRingbackToneAction(
    private val activity: LiveKitCallActivity
) : () -> Unit {
    override fun invoke() {
        activity.stopRingbackTone()
    }
}
