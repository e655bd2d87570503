package app.superchat

import app.superchat.messaging.domain.AttachmentDto

/**
 * Binds one attachment to the open callback, so invoking needs no arguments.
 */
internal class AttachmentOpenAction(
  private val onOpenAttachment: (AttachmentDto) -> Unit,
  private val attachment: AttachmentDto
) : () -> Unit {
  override fun invoke() {
    onOpenAttachment(attachment)
  }
}
