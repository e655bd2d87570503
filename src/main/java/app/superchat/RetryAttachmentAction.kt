/*
 * When invoked, passes the captured attachment's id to the retry callback.
 */
package app.superchat

internal class RetryAttachmentAction(
    private val onRetryAttachment: (String) -> Unit,
    private val item: AndroidQueuedAttachment
) : () -> Unit {
    override fun invoke() {
        onRetryAttachment(item.id)
    }
}
