/*
 * Boolean callback whose argument goes straight to setContactDiscoveryAutomatic; true and false
 * both pass through.
 */
package app.superchat

internal class SetContactDiscoveryAutomaticRef(private val receiver: Any?) :
    Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        (receiver as SuperchatViewModel).setContactDiscoveryAutomatic(enabled)
    }
}
