/*
 * Handles a tap on a quote: it records the target id as the pending jump and asks for the message
 * when the timeline lacks it.
 */
package app.superchat

import androidx.compose.runtime.MutableState

internal class QuoteJump(
    private val timeline: List<ChatTimelineEntry>,
    private val onLoadQuotedMessage: (String, (Boolean) -> Unit) -> Unit,
    private val pendingJump: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(targetId: String) {
        // Set before the lookup, so the jump is pending whether or not the target is found.
        pendingJump.value = targetId
        // Yields -1 when no Message entry carries this id.
        val targetIndex = timeline.indexOfFirst { it is ChatTimelineEntry.Message && it.value.id == targetId }
        // The quoted message is not loaded yet, so ask for it
        if (targetIndex < 0) {
            onLoadQuotedMessage(targetId, PendingJumpReset(targetId, pendingJump))
        }
    }
}
