/*
 * Draws one room member as a white card inside a lazy list item, showing the display name and then
 * the user id with a role label. Each instance holds the member list, the room, the owner flag,
 * the shared state and four callbacks, and invoke reads the member by index each time it composes.
 * Role and remove controls go to RoomMemberActions only in group rooms viewed by an owner. Every
 * member other than the signed-in user also gets a block toggle, which is disabled while
 * state.loading is true.
 */
package app.superchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.superchat.messaging.domain.MemberDto
import app.superchat.messaging.domain.MemberRole
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomKind

@OptIn(ExperimentalLayoutApi::class)
internal class RoomMemberItemContent(
    private val items: List<MemberDto>,
    private val room: RoomDto,
    private val isOwner: Boolean,
    private val state: SuperchatState,
    private val onUnblock: (String) -> Unit,
    private val onBlock: (String) -> Unit,
    private val onRole: (String, MemberRole) -> Unit,
    private val onRemove: (String) -> Unit,
) {
    /**
     * Called once per list item with its index; idx must lie within items, or items[idx] throws.
     */
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, idx: Int) {
        val member = items[idx]
        Card(
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    member.displayName,
                    fontWeight = FontWeight.SemiBold,
                )
                // Only MemberRole.Owner gets the first label; every other role shows the second
                // one.
                Text(
                    "${member.userId} · ${if (member.role == MemberRole.Owner) "владелец" else "участник"}",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.Gray,
                )
                // Group owners can change roles of and remove other members,
                // never themselves.
                if (room.kind == RoomKind.Group && isOwner && member.userId != state.signedInUserId) {
                    // The action controls wrap onto further lines with 4 dp gaps when they don't
                    // fit in one row.
                    FlowRow(
                        modifier = Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        RoomMemberActions(onRole, member, state, onRemove)
                    }
                }
                // The signed-in user's own row never shows a block toggle.
                if (member.userId != state.signedInUserId) {
                    // isBlocked is true when any entry in state.blockedUsers has this member's
                    // userId; the check walks the whole list on each composition.
                    val isBlocked = state.blockedUsers.any { it.userId == member.userId }
                    // The handler is rebuilt only when isBlocked, a callback or member changes.
                    // For example, after this member's id enters blockedUsers, a new handler is
                    // created with isBlocked set to true.
                    val toggleBlock = remember(isBlocked, onUnblock, member, onBlock) {
                        MemberBlockClick(isBlocked, onUnblock, member, onBlock)
                    }
                    // The button stays disabled while state.loading is true, so no second toggle
                    // can start before loading ends.
                    TextButton(
                        onClick = toggleBlock,
                        enabled = !state.loading,
                    ) {
                        BlockToggleLabel(isBlocked)
                    }
                }
            }
        }
    }
}
