/*
 * Callback that calls closeDevices; a receiver of another type fails only when invoked.
 */
package app.superchat

internal class CloseDevicesRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).closeDevices()
    }
}
