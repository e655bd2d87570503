/*
 * Starts a reply to the captured message and moves focus to the composer.
 */
package app.superchat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.superchat.messaging.domain.MessageDto

internal class ReplyAction(
    private val message: MessageDto,
    private val composerFocus: FocusRequester,
    private val replyTo: MutableState<MessageDto?>,
    private val editing: MutableState<MessageDto?>
) : () -> Unit {
    override fun invoke() {
        replyTo.value = message
        // Ends any edit, so the composer is never replying and editing at once.
        editing.value = null
        composerFocus.requestFocus()
    }
}
