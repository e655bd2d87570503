/*
 * Boolean callback that forwards the enabled flag to setPhoneDiscoverable on the receiver.
 */
package app.superchat

internal class SetPhoneDiscoverableRef(private val receiver: Any?) :
    Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        (receiver as SuperchatViewModel).setPhoneDiscoverable(enabled)
    }
}
