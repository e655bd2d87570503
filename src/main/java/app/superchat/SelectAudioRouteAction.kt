/*
 * Function object that forwards a chosen audio route to the activity's selectAudioRoute.
 */
package app.superchat

internal class SelectAudioRouteAction(
    private val activity: LiveKitCallActivity
) : (CallAudioRoute) -> Unit {
    override fun invoke(route: CallAudioRoute) {
        activity.selectAudioRoute(route)
    }
}
