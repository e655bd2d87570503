/*
 * Passes the stored thread root message id to the subscription toggle handler.
 */
package app.superchat

internal class ThreadSubscriptionToggle(
    private val onToggleThreadSubscription: (String) -> Unit,
    private val threadRootMessageId: String
) : () -> Unit {
    override fun invoke() {
        onToggleThreadSubscription(threadRootMessageId)
    }
}
