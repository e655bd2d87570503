/*
 * When invoked, passes the captured attachment's id to the removal callback.
 */
package app.superchat

internal class RemoveQueuedAttachmentAction(
    private val onRemoveQueuedAttachment: (String) -> Unit,
    private val item: AndroidQueuedAttachment
) : () -> Unit {
    override fun invoke() {
        onRemoveQueuedAttachment(item.id)
    }
}
