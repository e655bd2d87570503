/*
 * Forwards four poll arguments unchanged and in order to SuperchatViewModel.createPoll: a string,
 * a list of strings, a flag and an optional Long.
 */
package app.superchat

class CreatePollReference(
    private val receiver: Any,
) : (String, List<String>, Boolean, Long?) -> Unit {
    override fun invoke(
        p0: String,
        p1: List<String>,
        p2: Boolean,
        p3: Long?,
    ) {
        (receiver as SuperchatViewModel).createPoll(p0, p1, p2, p3)
    }
}
