/*
 * One-argument callback that passes the phone number string to lookupPhoneNumber unchanged.
 */
package app.superchat

internal class LookupPhoneNumberRef(private val receiver: Any?) :
    Function1<String, Unit> {
    override fun invoke(phoneNumber: String) {
        (receiver as SuperchatViewModel).lookupPhoneNumber(phoneNumber)
    }
}
