/*
 * Stores a message's latest rectangle in a shared map keyed by message id; each call replaces the
 * previous entry.
 */
package app.superchat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import app.superchat.messaging.domain.MessageDto

internal class MessageBoundsRecorder(
    private val messageBounds: SnapshotStateMap<String, Rect>,
    private val message: MessageDto
) : (Rect) -> Unit {
    override fun invoke(rect: Rect) {
        messageBounds[message.id] = rect
    }
}
