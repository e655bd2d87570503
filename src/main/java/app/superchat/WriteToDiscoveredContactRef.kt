/*
 * Callback that hands the given DiscoveredContact object to writeToDiscoveredContact on the
 * receiver.
 */
package app.superchat

internal class WriteToDiscoveredContactRef(private val receiver: Any?) :
    Function1<DiscoveredContact, Unit> {
    override fun invoke(contact: DiscoveredContact) {
        (receiver as SuperchatViewModel).writeToDiscoveredContact(contact)
    }
}
