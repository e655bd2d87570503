/*
 * Callback that casts the receiver at call time and invokes clearManualPhoneLookup.
 */
package app.superchat

internal class ClearManualPhoneLookupRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).clearManualPhoneLookup()
    }
}
