/*
 * Binds one attachment to its open callback, yielding a no-argument action that opens it.
 */
package app.superchat

import app.superchat.messaging.domain.AttachmentDto

internal class AttachmentTileOpenAction(
  private val onOpenAttachment: (AttachmentDto) -> Unit,
  private val attachment: AttachmentDto
) : () -> Unit {
  override fun invoke() {
    onOpenAttachment(attachment)
  }
}
