/*
 * Zero-argument callback that forwards to refreshAddressBook after casting the receiver.
 */
package app.superchat

internal class RefreshAddressBookRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).refreshAddressBook()
    }
}
