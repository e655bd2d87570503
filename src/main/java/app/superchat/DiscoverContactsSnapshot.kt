/*
 * Reads a contact book snapshot through the view model's reader, without suspending.
 */
package app.superchat

internal class DiscoverContactsSnapshot(
    private val model: SuperchatViewModel,
) {
    operator fun invoke(): ContactBookSnapshot = model.contactBookReader.readSnapshot()
}
