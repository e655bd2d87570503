/*
 * Passes a string and a list of strings, in order, to SuperchatViewModel.votePoll; the receiver
 * must be that view model, or the cast throws.
 */
package app.superchat

class VotePollReference(
    private val receiver: Any,
) : (String, List<String>) -> Unit {
    override fun invoke(
        p0: String,
        p1: List<String>,
    ) {
        (receiver as SuperchatViewModel).votePoll(p0, p1)
    }
}
