/*
 * Zero-argument callback; each invoke casts the receiver and calls clearError.
 */
package app.superchat

internal class ClearErrorRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).clearError()
    }
}
