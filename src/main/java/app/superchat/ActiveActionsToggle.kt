/*
 * Callback that records which one message has its actions shown, through a shared nullable id.
 */
package app.superchat

import androidx.compose.runtime.MutableState
import app.superchat.messaging.domain.MessageDto

internal class ActiveActionsToggle(private val message: MessageDto, private val activeActionsId: MutableState<String?>) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        if (visible) {
            activeActionsId.value = message.id
        } else if (activeActionsId.value == message.id) {
            // Clears only if this message still holds the id, so another message's open actions
            // are kept.
            activeActionsId.value = null
        }
    }
}
