package app.superchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.unit.dp
import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.AttachmentKind
import app.superchat.messaging.domain.PersonalReminderDto
import app.superchat.messaging.domain.PersonalReminderStatus

/** A quoted message found in the timeline, waiting for the list to scroll to its index. */
data class QuotedJump(val messageId: String, val index: Int)

/** Keys of call entries in the timeline start with this, so they never meet a message id. */
internal const val CallTimelineKeyPrefix = "call:"

internal fun isCallMessageId(id: String): Boolean = id.startsWith(CallTimelineKeyPrefix)

/**
 * Documents wait in the pending holder for the "open document?" question; every other kind opens
 * at once.
 */
internal fun requestOpenAttachment(
    onOpenAttachment: (AttachmentDto) -> Unit,
    pendingAttachment: MutableState<AttachmentDto?>,
    attachment: AttachmentDto,
) {
    if (attachment.kind == AttachmentKind.Document) {
        pendingAttachment.value = attachment
    } else {
        onOpenAttachment(attachment)
    }
}

/** Shown at the top of the timeline while the realtime connection is down. */
@Composable
internal fun ChatConnectionBanner() {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        ComposableSingletons.connectingLabel()
    }
}

/** Shown at the top of the timeline while the room loads. */
@Composable
internal fun ChatLoadingBanner() {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(16.dp), color = androidPrimary, strokeWidth = 2.dp)
        Text("  Загрузка сообщений…", color = androidMuted, style = MaterialTheme.typography.labelMedium)
    }
}

/** Screen readers get the reminder's time as an action label of its card. */
internal fun ReminderDateSemanticsAction(reminder: PersonalReminderDto): CustomAccessibilityAction =
    CustomAccessibilityAction("Напоминание на ${formatScheduledEpochSeconds(reminder.remindAtEpochSeconds)}") { true }

/** The body of one reminder card: time, status, and the edit and cancel buttons. */
@Composable
internal fun ReminderCardContent(
    reminder: PersonalReminderDto,
    standardSecurity: Boolean,
    canMutate: Boolean,
    onEdit: (PersonalReminderDto) -> Unit,
    mutationPending: Boolean,
    onCancel: (PersonalReminderDto) -> Unit,
) {
    Column(Modifier.padding(12.dp)) {
        Text(formatScheduledEpochSeconds(reminder.remindAtEpochSeconds), color = androidInk, style = MaterialTheme.typography.titleSmall)
        Text(
            when (reminder.status) {
                PersonalReminderStatus.Scheduled -> "Запланировано"
                PersonalReminderStatus.Delivering -> "Отправляется"
                PersonalReminderStatus.Delivered -> "Напомнено"
                PersonalReminderStatus.Cancelled -> "Отменено"
                PersonalReminderStatus.Failed -> "Не удалось напомнить"
            },
            color = androidMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        if (!standardSecurity) {
            Text("Напоминания доступны только в обычных чатах", color = androidMuted, style = MaterialTheme.typography.labelSmall)
        }
        if (canMutate) {
            Row {
                TextButton(onClick = { onEdit(reminder) }, enabled = !mutationPending, content = ComposableSingletons.editButton)
                TextButton(onClick = { onCancel(reminder) }, enabled = !mutationPending, content = ComposableSingletons.deleteButton)
            }
        }
    }
}
