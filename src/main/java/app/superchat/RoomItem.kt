/*
 * Renders the room at each lazy-list index as a button titled by ForwardTargetTitle. Its click
 * action is built from the room and two shared mutable states, the forward destination and the
 * forward operation id, and is remembered until any of those three changes.
 */
package app.superchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.superchat.messaging.domain.RoomDto

class RoomItem(
    private val items: List<RoomDto>,
    private val forwardDestination: MutableState<RoomDto?>,
    private val forwardOperationId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val room = items[index]
        TextButton(
            onClick = remember(forwardDestination, room, forwardOperationId) {
                ForwardTargetAction(room, forwardDestination, forwardOperationId)
            },
        ) {
            ForwardTargetTitle(room)
        }
    }
}
