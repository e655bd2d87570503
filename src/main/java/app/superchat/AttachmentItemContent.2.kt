package app.superchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.superchat.messaging.domain.AttachmentDto

class AttachmentItemContent(
  private val items: List<AttachmentDto>,
  private val onOpenAttachment: (AttachmentDto) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val attachment = items[index]
    // Kept across recompositions, so the tile gets the same handler until the callback or
    // attachment changes.
    val openAttachment = remember(onOpenAttachment, attachment) {
      AttachmentTileOpenAction(onOpenAttachment, attachment)
    }
    AttachmentTile(attachment, openAttachment, Modifier.padding(bottom = 8.dp))
  }
}
