/*
 * Maps a list index to the key of the member at that position.
 */
package app.superchat

import app.superchat.messaging.domain.MemberDto

class MemberItemKey(
  private val key: (MemberDto) -> Any?,
  private val items: List<MemberDto>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
