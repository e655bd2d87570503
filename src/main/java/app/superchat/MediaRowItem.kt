/*
 * Renders one lazy-list row of media tiles from pre-grouped attachments, with the class itself
 * serving as the item content lambda. The index picks a group, and each attachment becomes an
 * equally weighted MediaGridTile given its thumbnail bytes, or null when the map has none for its
 * id.
 */
package app.superchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.superchat.messaging.domain.AttachmentDto

/** One row of up to three media tiles; missing slots are filled with equally weighted spacers. */
class MediaRowItem(
    private val items: List<List<AttachmentDto>>,
    private val thumbnailBytes: Map<String, ByteArray>,
    private val onRequestThumbnail: (AttachmentDto) -> Unit,
    private val onOpenAttachment: (AttachmentDto) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            group.forEach { attachment ->
                val bytes = thumbnailBytes[attachment.id]
                // Keyed on the callback and the attachment, so the same open lambda is reused
                // across recompositions until either one changes.
                val openAction = remember(onOpenAttachment, attachment) {
                    { onOpenAttachment(attachment) }
                }
                MediaGridTile(
                    attachment = attachment,
                    bytes = bytes,
                    onRequestThumbnail = onRequestThumbnail,
                    onOpenAttachment = openAction,
                    modifier = Modifier.weight(1f),
                )
            }
            // Pads the row to three equal slots, so a group of 2 adds one spacer. A group larger
            // than three gives a negative count, and repeat then runs zero times.
            repeat(3 - group.size) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
