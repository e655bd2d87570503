/*
 * Callable that starts ringback on the activity and returns its Boolean result.
 */
package app.superchat

internal class StartRingbackToneAction(
    private val activity: LiveKitCallActivity
) : () -> Boolean {
    override fun invoke(): Boolean = activity.startRingbackTone()
}
