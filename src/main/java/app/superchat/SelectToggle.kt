/*
 * Adds or removes a message's id in the selection set, replacing the whole set so state observers
 * see a new value.
 */
package app.superchat

import androidx.compose.runtime.MutableState
import app.superchat.messaging.domain.MessageDto

internal class SelectToggle(private val message: MessageDto, private val selectedIds: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        // Messages with a deletedAt time leave the set unchanged.
        if (message.deletedAt == null) {
            val current = selectedIds.value
            if (current.contains(message.id)) selectedIds.value = current - message.id
            else selectedIds.value = current + message.id
        }
    }
}
