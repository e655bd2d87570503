/*
 * Click handler that passes the stored contact's phone number to the lookup callback.
 */
package app.superchat

internal class ContactLookupPhoneAction(
    private val onLookupPhone: (String) -> Unit,
    private val contact: AddressBookContact,
) : () -> Unit {
    override fun invoke() {
        onLookupPhone(contact.phoneNumber)
    }
}
