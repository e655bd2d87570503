/*
 * Forwards two strings and a flag, in order, to SuperchatViewModel.toggleReaction; the receiver
 * must be that view model, or the cast throws.
 */
package app.superchat

class ToggleReactionReference(
    private val receiver: Any,
) : (String, String, Boolean) -> Unit {
    override fun invoke(
        p0: String,
        p1: String,
        p2: Boolean,
    ) {
        (receiver as SuperchatViewModel).toggleReaction(p0, p1, p2)
    }
}
