/*
 * Renders a text label inside a row, choosing one of two strings by whether the queued
 * attachment's status is Sent.
 */
package app.superchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AttachmentToggleLabel(
    private val item: AndroidQueuedAttachment
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (item.status == AttachmentQueueStatus.Sent) "Скрыть" else "Убрать")
    }
}
