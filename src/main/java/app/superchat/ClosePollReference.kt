/*
 * Passes a string to SuperchatViewModel.closePoll; any other receiver makes the cast throw.
 */
package app.superchat

class ClosePollReference(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as SuperchatViewModel).closePoll(p0)
    }
}
