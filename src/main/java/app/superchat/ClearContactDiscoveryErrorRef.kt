/*
 * Callback that casts its receiver to SuperchatViewModel and clears the contact discovery error.
 */
package app.superchat

internal class ClearContactDiscoveryErrorRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).clearContactDiscoveryError()
    }
}
