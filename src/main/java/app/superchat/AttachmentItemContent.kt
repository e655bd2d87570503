/*
 * Renders lazy-list rows for attachments. AttachmentItemContent shows one queued upload with its
 * name, status label, optional error and the buttons its status allows, while
 * AttachmentTileItemContent shows an attachment as a tile with an open action. Each class holds
 * its whole list and is called once per index, so the index must be valid for that list. Click
 * handlers are wrapped in action objects kept with remember, keyed on the callback and the item,
 * so they are rebuilt only when one of those changes.
 */
package app.superchat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.superchat.messaging.domain.AttachmentDto

class AttachmentItemContent(
    private val items: List<AndroidQueuedAttachment>,
    private val attachmentQueue: List<AndroidQueuedAttachment>,
    private val onRetryAttachment: (String) -> Unit,
    private val onPauseAttachments: () -> Unit,
    private val onRemoveQueuedAttachment: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The row comes from items, but the fallback name is counted in attachmentQueue; indexOf
        // uses equality and gives -1 when the attachment is absent, so that case reads "Файл 0",
        // while queue index 2 gives "Файл 3".
        val attachment = items[index]
        Column {
            // Attachments that are not uploaded yet are named by their position in the queue.
            val fileName = attachment.uploaded?.fileName
                ?: ("Файл " + (attachmentQueue.indexOf(attachment) + 1))
            Text(
                text = fileName + ": " + attachment.status.label,
                style = MaterialTheme.typography.labelMedium,
            )
            // Copied to a local so the null check below smart-casts it to a String.
            val error = attachment.error
            if (error != null) {
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row {
                // Retry is offered only for Failed or Paused entries, through an action built from
                // onRetryAttachment and this attachment.
                if (attachment.status == AttachmentQueueStatus.Failed ||
                    attachment.status == AttachmentQueueStatus.Paused
                ) {
                    TextButton(
                        onClick = remember(onRetryAttachment, attachment) {
                            RetryAttachmentAction(onRetryAttachment, attachment)
                        },
                    ) {
                        Text(text = "Повторить")
                    }
                }
                // Pause shows for Uploading or Sending; onPauseAttachments takes no argument, so
                // the click carries nothing about this attachment.
                if (attachment.status == AttachmentQueueStatus.Uploading ||
                    attachment.status == AttachmentQueueStatus.Sending
                ) {
                    TextButton(onClick = onPauseAttachments) {
                        Text(text = "Пауза")
                    }
                }
                // Removal depends on both the status and whether a send was already attempted.
                if (attachmentQueueCanRemove(attachment.status, attachment.sendAttempted)) {
                    TextButton(
                        onClick = remember(onRemoveQueuedAttachment, attachment) {
                            RemoveQueuedAttachmentAction(onRemoveQueuedAttachment, attachment)
                        },
                    ) {
                        // The label is drawn by calling invoke on an AttachmentToggleLabel built
                        // for this attachment.
                        with(AttachmentToggleLabel(attachment)) { invoke() }
                    }
                }
            }
        }
    }
}

class AttachmentTileItemContent(
  private val items: List<AttachmentDto>,
  private val onOpenAttachment: (AttachmentDto) -> Unit
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val attachment = items[index]
    val openAttachment = remember(onOpenAttachment, attachment) {
      AttachmentTileOpenAction(onOpenAttachment, attachment)
    }
    // Each tile gets an 8 dp gap below it.
    AttachmentTile(attachment, openAttachment, Modifier.padding(bottom = 8.dp))
  }
}
