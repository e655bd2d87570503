/*
 * Zero-argument click handler that passes the stored discovered contact to the write callback.
 */
package app.superchat

internal class DiscoveredContactWriteAction(
    private val onWriteDiscoveredContact: (DiscoveredContact) -> Unit,
    private val discovered: DiscoveredContact,
) : () -> Unit {
    override fun invoke() {
        onWriteDiscoveredContact(discovered)
    }
}
