/*
 * Zero-argument callback that calls openDevices on the cast receiver.
 */
package app.superchat

internal class OpenDevicesRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).openDevices()
    }
}
