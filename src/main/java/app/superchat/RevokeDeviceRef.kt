/*
 * One-argument callback that passes a device id to revokeDevice on the receiver.
 */
package app.superchat

internal class RevokeDeviceRef(private val receiver: Any?) :
    Function1<String, Unit> {
    override fun invoke(deviceId: String) {
        (receiver as SuperchatViewModel).revokeDevice(deviceId)
    }
}
