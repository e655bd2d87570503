/*
 * Renders the chat message at a list index as a MessageBubble and wires its actions to shared
 * state and caller callbacks. Reply clears editing and edit clears replyTo, so these two handlers
 * never leave both set. Edit also copies the message text into the draft through onDraftChange.
 */
package app.superchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.superchat.messaging.domain.MessageDto

public class LegacyChatItemContent(
    private val items: List<MessageDto>,
    private val state: SuperchatState,
    private val replyTo: MutableState<MessageDto?>,
    private val editing: MutableState<MessageDto?>,
    private val onDraftChange: (String) -> Unit,
    private val onDelete: (String) -> Unit,
    private val reporting: MutableState<MessageDto?>,
    private val onReaction: (String, String, Boolean) -> Unit,
    private val onRetry: (MessageDto) -> Unit,
    private val onOpenAttachment: (Any?) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
            val message = items[index]
            // mine is true only when authorId equals signedInUserId. In the reaction handler, a
            // thumbs-up with reactedByMe true sends false, and a missing thumbs-up reaction sends
            // true.
            MessageBubble(
                message = message,
                mine = message.authorId == state.signedInUserId,
                onReply = {
                    replyTo.value = message
                    editing.value = null
                },
                onEdit = {
                    editing.value = message
                    replyTo.value = null
                    onDraftChange(message.text)
                },
                onDelete = { onDelete(message.id) },
                onReport = { reporting.value = message },
                onReaction = {
                    // Toggles the thumbs-up reaction of the signed-in user
                    val active = message.reactions.firstOrNull { it.emoji == "👍" }?.reactedByMe == true
                    onReaction(message.id, "👍", !active)
                },
                onRetry = { onRetry(message) },
                onOpenAttachment = onOpenAttachment
            )
        }
}
