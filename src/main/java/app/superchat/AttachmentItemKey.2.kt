package app.superchat

import app.superchat.messaging.domain.AttachmentDto

/**
 * Looks up the attachment at index and returns its key.
 */
class AttachmentItemKey(
  private val key: (AttachmentDto) -> Any?,
  private val items: List<AttachmentDto>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
