/*
 * Click handler that passes its stored contact to the invite callback.
 */
package app.superchat

internal class ContactInviteAction(
    private val onInviteContact: (AddressBookContact) -> Unit,
    private val contact: AddressBookContact,
) : () -> Unit {
    override fun invoke() {
        onInviteContact(contact)
    }
}
