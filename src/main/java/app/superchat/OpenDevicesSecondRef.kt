/*
 * Behaves like OpenDevicesRef: each invoke calls openDevices on the receiver.
 */
package app.superchat

internal class OpenDevicesSecondRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).openDevices()
    }
}
