package app.superchat

import app.superchat.messaging.domain.AttachmentDto

/**
 * Looks up the attachment at index and returns its content type.
 */
class AttachmentItemContentType(
  private val contentType: (AttachmentDto) -> Any?,
  private val items: List<AttachmentDto>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
