/*
 * Passes an AttachmentDto to SuperchatViewModel.openAttachment; the receiver must be that view
 * model, or the cast throws.
 */
package app.superchat

import app.superchat.messaging.domain.AttachmentDto

class OpenAttachmentReference(
    private val receiver: Any,
) : (AttachmentDto) -> Unit {
    override fun invoke(p0: AttachmentDto) {
        (receiver as SuperchatViewModel).openAttachment(p0)
    }
}
