/*
 * Draws one reminder card per lazy list index. From the room's security and the pending-mutation
 * set, it works out whether the reminder can change and whether a change is under way. It then
 * wraps the card content in a full-width, rounded, bordered surface with a custom accessibility
 * action.
 */
package app.superchat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.superchat.messaging.domain.ConversationSecurityDto
import app.superchat.messaging.domain.PersonalReminderDto
import app.superchat.messaging.domain.PersonalReminderStatus

internal class ReminderItemContent(
  private val items: List<PersonalReminderDto>,
  private val roomSecurity: Map<String, ConversationSecurityDto>,
  private val mutationMessageIds: Set<String>,
  private val onEdit: (PersonalReminderDto) -> Unit,
  private val onCancel: (PersonalReminderDto) -> Unit
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val reminder = items[index]
    // A room missing from the map gives null, not Standard, so it counts as non-standard.
    val standardSecurity = roomSecurity[reminder.roomId] == ConversationSecurityDto.Standard
    // Example: a scheduled reminder whose room has no security entry still gets false.
    val canMutate = reminder.status == PersonalReminderStatus.Scheduled && standardSecurity
    // Pending state is matched by message id.
    val mutationPending = reminder.messageId in mutationMessageIds
    Surface(
      modifier = Modifier
        .fillMaxWidth()
        .semantics { customActions = listOf(ReminderDateSemanticsAction(reminder)) },
      shape = RoundedCornerShape(12.dp),
      color = AndroidPaper,
      border = BorderStroke(1.dp, AndroidBorder)
    ) {
      ReminderCardContent(
        reminder,
        standardSecurity,
        canMutate,
        onEdit,
        mutationPending,
        onCancel
      )
    }
  }
}
