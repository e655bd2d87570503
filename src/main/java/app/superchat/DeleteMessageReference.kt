/*
 * Passes a string to SuperchatViewModel.deleteMessage; any other receiver makes the cast throw.
 */
package app.superchat

class DeleteMessageReference(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as SuperchatViewModel).deleteMessage(p0)
    }
}
