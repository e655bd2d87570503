/*
 * Draws one room row of a lazy list by index, followed by a divider inset from the start edge. The
 * row takes the signed-in user id from the shared state. It is disabled while that state reports
 * loading, and a click opens the room through onOpen.
 */
package app.superchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.superchat.messaging.domain.RoomDto

class ChatsHomeRoomItem(
    private val items: List<RoomDto>,
    private val state: SuperchatState,
    private val onOpen: (RoomDto) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val room = items[index]
        val signedInUserId = state.signedInUserId
        val enabled = !state.loading
        // Remembered per room and callback, so the click lambda stays stable between
        // recompositions.
        val onOpenRoom = remember(room, onOpen) { OpenRoomAction(onOpen, room) }
        ChatRoomRow(
            room = room,
            signedInUserId = signedInUserId,
            enabled = enabled,
            onClick = onOpenRoom,
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 66.dp),
            color = AndroidBorder.copy(alpha = 0.72f),
        )
    }
}
