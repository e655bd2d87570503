/*
 * No-argument callable that forwards to the activity's switchCamera.
 */
package app.superchat

internal class SwitchCameraAction(
    private val activity: LiveKitCallActivity
) : () -> Unit {
    override fun invoke() {
        activity.switchCamera()
    }
}
