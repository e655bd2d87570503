/*
 * Renders the member at a list index as an editorial row with the shared avatar bytes;
 * out-of-range indexes throw.
 */
package app.superchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.superchat.messaging.domain.MemberDto

class MemberItemContent(
  private val items: List<MemberDto>,
  private val visualAvatarBytes: Map<String, ByteArray>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val member = items[index]
    EditorialMemberRow(member, visualAvatarBytes)
  }
}
