/*
 * No-argument callable that forwards to the activity's toggleSpeaker.
 */
package app.superchat

internal class ToggleSpeakerAction(
    private val activity: LiveKitCallActivity
) : () -> Unit {
    override fun invoke() {
        activity.toggleSpeaker()
    }
}
