/*
 * No-argument callable that forwards to the activity's toggleCamera.
 */
package app.superchat

internal class ToggleCameraAction(
    private val activity: LiveKitCallActivity
) : () -> Unit {
    override fun invoke() {
        activity.toggleCamera()
    }
}
