/*
 * Maps a list index to the content type of the member stored there.
 */
package app.superchat

import app.superchat.messaging.domain.MemberDto

class MemberItemContentType(
  private val contentType: (MemberDto) -> Any?,
  private val items: List<MemberDto>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
