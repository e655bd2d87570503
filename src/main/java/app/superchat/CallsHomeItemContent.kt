/*
 * Turns a list of call outcomes into lazy-list item content for the calls home screen. For each
 * index it finds the matching room in the shared state, builds a title and presentation, and wraps
 * CallsHomeCallRow in a full-width clickable card. The index must lie within items, or the list
 * lookup throws.
 */
package app.superchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.superchat.messaging.domain.CallOutcomeDto

class CallsHomeItemContent(
    private val items: List<CallOutcomeDto>,
    private val state: SuperchatState,
    private val onOpen: (String) -> Unit,
    private val onVideoCallRoom: (String) -> Unit,
    private val onAudioCallRoom: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val outcome = items[index]
        // This is a linear search on each composition. A null result disables the card click here
        // and the call button in the row.
        val room = state.rooms.firstOrNull { it.id == outcome.roomId }
        // The title is picked from the room's current title and the outcome's stored display
        // title, so rows still have a title when the room is gone.
        val roomTitle = androidCallHistoryRoomTitle(room?.title, outcome.displayTitle)
        val presentation = callHistoryPresentation(outcome)

        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .semantics(
                        properties =
                            CallsHomeTitleSemantics(
                                title = roomTitle,
                                presentation = presentation,
                            ),
                    )
                    .clickable(
                        enabled = room != null,
                        onClick = { onOpen(outcome.roomId) },
                    ),
            shape = RoundedCornerShape(18.dp),
            color = androidPaper,
        ) {
            CallsHomeCallRow(
                roomTitle = roomTitle,
                room = room,
                state = state,
                outcome = outcome,
                onVideoCallRoom = onVideoCallRoom,
                onAudioCallRoom = onAudioCallRoom,
                presentation = presentation,
            )
        }
    }
}
