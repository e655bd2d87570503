/*
 * No-argument callable that forwards to the activity's toggleMicrophone.
 */
package app.superchat

internal class ToggleMicrophoneAction(
    private val activity: LiveKitCallActivity
) : () -> Unit {
    override fun invoke() {
        activity.toggleMicrophone()
    }
}
