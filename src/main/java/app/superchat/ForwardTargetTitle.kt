/*
 * Composable that shows a room's title as text; it can only be called within a RowScope.
 */
package app.superchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.superchat.messaging.domain.RoomDto

@Composable
internal fun RowScope.ForwardTargetTitle(target: RoomDto) {
    Text(target.title)
}
