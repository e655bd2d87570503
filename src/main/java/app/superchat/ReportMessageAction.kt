/*
 * Puts the captured message into the shared reporting state; it sends no report itself.
 */
package app.superchat

import androidx.compose.runtime.MutableState
import app.superchat.messaging.domain.MessageDto

internal class ReportMessageAction(
    private val message: MessageDto,
    private val reporting: MutableState<MessageDto?>
) : () -> Unit {
    override fun invoke() {
        reporting.value = message
    }
}
