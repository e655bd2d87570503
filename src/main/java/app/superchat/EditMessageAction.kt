/*
 * Puts the draft into editing an existing message: it marks that message as being edited, clears
 * any reply target, restores its mentions, and then passes its text to the draft callback.
 */
package app.superchat

import androidx.compose.runtime.MutableState
import app.superchat.messaging.domain.MentionDto
import app.superchat.messaging.domain.MessageDto

internal class EditMessageAction(
    private val message: MessageDto,
    private val onDraftChange: (String) -> Unit,
    private val editing: MutableState<MessageDto?>,
    private val replyTo: MutableState<MessageDto?>,
    private val draftMentions: MutableState<List<MentionDto>>
) : () -> Unit {
    override fun invoke() {
        editing.value = message
        replyTo.value = null
        draftMentions.value = message.mentions
        onDraftChange(message.text)
    }
}
