/*
 * Passes a string to SuperchatViewModel.retryPoll; any other receiver makes the cast throw.
 */
package app.superchat

class RetryPollReference(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as SuperchatViewModel).retryPoll(p0)
    }
}
