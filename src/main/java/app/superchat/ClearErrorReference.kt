/*
 * A no-argument callback that calls clearError on its receiver, which must be a
 * SuperchatViewModel.
 */
package app.superchat

class ClearErrorReference(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as SuperchatViewModel).clearError()
    }
}
