/*
 * Renders one call-history row: a circular avatar colored from the room title, a two-line text
 * column, and a single call button whose kind follows the logged call's media. The row keeps no
 * state of its own and is driven only by its arguments. The button passes the outcome's room id to
 * whichever callback matches that media.
 */
package app.superchat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.ConversationSecurityDto
import app.superchat.messaging.domain.RoomDto

@Composable
internal fun CallsHomeCallRow(
    roomTitle: String,
    room: RoomDto?,
    state: SuperchatState,
    outcome: CallOutcomeDto,
    onVideoCallRoom: (String) -> Unit,
    onAudioCallRoom: (String) -> Unit,
    presentation: CallHistoryPresentation,
) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(shape = CircleShape, color = avatarColor(roomTitle)) {
            CallsHomeAvatarContent(roomTitle)
        }
        // Weight 1f gives the text column all the width left after the avatar and the button, so
        // long titles and subtitles are ellipsized rather than pushing the button off the row.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(roomTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Joins the presentation parts with middle dots, so title a, detail b and clock c show
            // as "a · b · c". Missed calls use androidMissedCall and all others use androidMuted.
            Text(
                "${presentation.title} · ${presentation.detail} · ${presentation.clock}",
                color = if (presentation.missed) androidMissedCall else androidMuted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Calls are only offered for known standard-security rooms while idle
        val callEnabled = room?.securityMode == ConversationSecurityDto.Standard && !state.loading && state.activeCall == null
        // Every media value other than Video takes the voice branch, so each row shows exactly one
        // button.
        if (outcome.media == CallMedia.Video) {
            IconButton(
                onClick = { onVideoCallRoom(outcome.roomId) },
                enabled = callEnabled,
            ) {
                Icon(Icons.Outlined.Videocam, contentDescription = "Video call $roomTitle")
            }
        } else {
            IconButton(
                onClick = { onAudioCallRoom(outcome.roomId) },
                enabled = callEnabled,
            ) {
                Icon(Icons.Outlined.Call, contentDescription = "Voice call $roomTitle")
            }
        }
    }
}
