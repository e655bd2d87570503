/*
 * Implements the semantics-block function type, so an instance can go wherever a
 * SemanticsPropertyReceiver lambda is expected.
 */
package app.superchat

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/**
 * Describes a call-history card with the title and the summary line its row shows.
 */
internal class CallsHomeTitleSemantics(
    private val title: String,
    private val presentation: CallHistoryPresentation,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // The four parts are joined by commas. Example: "Team", "Missed", "Video", "12:30" gives
        // "Team, Missed, Video, 12:30".
        receiver.contentDescription = "$title, ${presentation.title}, ${presentation.detail}, ${presentation.clock}"
    }
}
