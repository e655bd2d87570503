/*
 * Marks the captured message as the reminder target in shared state and does nothing else.
 */
package app.superchat

import androidx.compose.runtime.MutableState
import app.superchat.messaging.domain.MessageDto

internal class ReminderAction(private val message: MessageDto, private val reminderTarget: MutableState<MessageDto?>) : () -> Unit {
    override fun invoke() {
        reminderTarget.value = message
    }
}
