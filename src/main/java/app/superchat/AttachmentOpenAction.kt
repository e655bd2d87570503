/*
 * Adapts an attachment tap into a call to requestOpenAttachment, along with the stored open
 * callback and pending-attachment state.
 */
package app.superchat

import androidx.compose.runtime.MutableState
import app.superchat.messaging.domain.AttachmentDto

internal class AttachmentOpenAction(
    private val onOpenAttachment: (AttachmentDto) -> Unit,
    private val pendingAttachment: MutableState<AttachmentDto?>
) : (AttachmentDto) -> Unit {
    override fun invoke(attachment: AttachmentDto) {
        requestOpenAttachment(onOpenAttachment, pendingAttachment, attachment)
    }
}
