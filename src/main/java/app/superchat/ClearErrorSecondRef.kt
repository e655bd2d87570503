/*
 * Zero-argument callback forwarding to clearError, with the same behaviour as ClearErrorRef.
 */
package app.superchat

internal class ClearErrorSecondRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).clearError()
    }
}
