package app.superchat

import android.graphics.BitmapFactory
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.AttachmentKind
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.ConversationSecurityDto
import app.superchat.messaging.domain.DeliveryState
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.PersonalReminderDto
import app.superchat.messaging.domain.PollDto
import app.superchat.messaging.domain.CallOutcomeDto
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The day separator of the timeline. */
@Composable
internal fun DayChip(label: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(12.dp), color = androidPaper) {
            Text(
                label,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                color = androidMeta,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** A call of this room in the timeline; the button calls back with the same media. */
@Composable
internal fun CallHistoryRow(outcome: CallOutcomeDto, onCall: () -> Unit) {
    val presentation = callHistoryPresentation(outcome)
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(12.dp), color = androidPaper) {
            Row(Modifier.padding(start = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (outcome.media == CallMedia.Video) Icons.Outlined.Videocam else Icons.Outlined.Call,
                    contentDescription = null,
                    tint = if (presentation.missed) androidMissedCall else androidPrimary,
                )
                Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                    Text(
                        presentation.title,
                        color = if (presentation.missed) androidMissedCall else androidInk,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "${presentation.detail} · ${presentation.clock}",
                        color = androidMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                TextButton(onClick = onCall, content = ComposableSingletons.callLabelButton)
            }
        }
    }
}

/**
 * One message of the timeline: avatar and author for others' messages in a run, the quote, the
 * attachments, a poll, the text with its receipt and reactions, and the message menu. A long press
 * opens the actions overlay; in selection mode a tap toggles the selection.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(
    message: MessageDto,
    isGroup: Boolean,
    selectionMode: Boolean,
    selected: Boolean,
    singleSelected: Boolean,
    onBoundsChanged: (Rect) -> Unit,
    onActions: (Boolean) -> Unit,
    onSelectionToggle: () -> Unit,
    mine: Boolean,
    signedInUserId: String?,
    groupedWithPrevious: Boolean,
    groupedWithNext: Boolean,
    thumbnailBytes: Map<String, ByteArray>,
    thumbnailFailures: Set<String>,
    visualAvatarBytes: Map<String, ByteArray>,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onQuotedJump: (String) -> Unit,
    threadSubscription: Boolean?,
    editedThread: Boolean,
    onThreadSubscription: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
    onReaction: (String) -> Unit,
    onRetry: () -> Unit,
    onReminder: () -> Unit,
    personalReminder: PersonalReminderDto?,
    showReminderAction: Boolean,
    securityMode: ConversationSecurityDto,
    enablePollActions: Boolean,
    pollMutationIds: Set<String>,
    pollActionErrors: Map<String, String>,
    onVotePoll: (String, String) -> Unit,
    onClosePoll: (String) -> Unit,
    onRetryPoll: (String) -> Unit,
    onAttachment: (AttachmentDto) -> Unit,
    onEnsurePreview: (String) -> Unit,
) {
    val presentation = conversationMessagePresentation(isGroup = isGroup, own = mine, groupedWithPrevious = groupedWithPrevious)
    val deleted = message.deletedAt != null || message.expiredAtEpochSeconds != null
    var menuOpen by remember { mutableStateOf(false) }
    var pickerOpen by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) androidPrimarySoft else Color.Transparent)
            .combinedClickable(
                onClickLabel = if (selectionMode) "Выбрать" else null,
                onLongClickLabel = "Действия с сообщением",
                onLongClick = { if (selectionMode) onSelectionToggle() else onActions(true) },
                onClick = { if (selectionMode) onSelectionToggle() },
            )
            .padding(start = 10.dp, end = 4.dp, top = if (groupedWithPrevious) 1.dp else 4.dp, bottom = if (groupedWithNext) 1.dp else 4.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        if (selectionMode) {
            Checkbox(checked = selected, onCheckedChange = { onSelectionToggle() }, enabled = !deleted)
        }
        if (presentation.showAvatar) {
            EditorialAvatar(EditorialAvatarIdentity(message.authorId, message.authorName), visualAvatarBytes[message.authorId], 32)
            Spacer(Modifier.width(6.dp))
        } else if (presentation.reserveAvatarSpace) {
            Spacer(Modifier.width(38.dp))
        }
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .widthIn(max = 300.dp)
                .onGloballyPositioned { onBoundsChanged(it.boundsInWindow()) },
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            Surface(
                shape = RoundedCornerShape(
                    topStart = 16.dp,
                    topEnd = 16.dp,
                    bottomStart = if (!mine && groupedWithNext) 4.dp else 16.dp,
                    bottomEnd = if (mine && groupedWithNext) 4.dp else 16.dp,
                ),
                color = if (mine) Color(0xFFE3F0DE) else Color.White,
            ) {
                Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (presentation.showAuthor) {
                        Text(message.authorName, color = androidPrimary, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                    }
                    message.forwardedFrom?.let { source ->
                        Text("Переслано от ${source.authorName}", color = androidMuted, style = MaterialTheme.typography.labelSmall)
                    }
                    message.replyTo?.let { reply ->
                        MessageQuote(reply.authorName, quoteExcerpt(reply), own = mine, enabled = !selectionMode, onClick = { onQuotedJump(reply.messageId) })
                    }
                    if (!deleted) {
                        message.attachments.forEach { attachment ->
                            MessageAttachment(attachment, thumbnailBytes[attachment.id], attachment.id in thumbnailFailures, onAttachment, onEnsurePreview)
                        }
                        message.poll?.let { poll ->
                            PollCard(
                                poll = poll,
                                presentation = androidPollPresentation(
                                    poll,
                                    signedInUserId,
                                    securityMode,
                                    AndroidPersonalMessagingState(pollMutationIds = pollMutationIds, pollErrors = pollActionErrors),
                                    System.currentTimeMillis() / 1_000L,
                                ),
                                enabled = enablePollActions && !selectionMode,
                                onVote = { optionId -> onVotePoll(poll.pollId, optionId) },
                                onClose = { onClosePoll(poll.pollId) },
                                onRetry = { onRetryPoll(poll.pollId) },
                            )
                        }
                    }
                    // A poll's question is its text, already shown on the card.
                    val text = when {
                        deleted || message.text.isBlank() && message.attachments.isEmpty() && message.poll == null -> messageExcerpt(message)
                        message.poll != null -> ""
                        else -> message.text
                    }
                    val time = messageClock(message.createdAt)
                    if (message.reactions.isEmpty() || deleted) {
                        CompactMessageText(mentionText(text, message, deleted), androidInk, time, message.delivery, message.editedAt != null, showStatus = mine)
                    } else {
                        Text(mentionText(text, message, deleted), color = androidInk, style = MaterialTheme.typography.bodyMedium)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            MessageReactionFooter(
                                message.reactions,
                                time,
                                message.delivery,
                                message.editedAt != null,
                                mine,
                                onReaction,
                                Modifier.weight(1f, fill = false),
                                interactionsEnabled = !selectionMode,
                            )
                            TextButton(onClick = { pickerOpen = true }, enabled = !selectionMode, content = ComposableSingletons.plusTextButton)
                        }
                    }
                }
            }
            personalReminder?.let { reminder ->
                Text(
                    "Напоминание: ${formatScheduledEpochSeconds(reminder.remindAtEpochSeconds)}",
                    color = androidMeta,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (editedThread && !deleted) {
                TextButton(onClick = onThreadSubscription, enabled = !selectionMode) {
                    Text(if (threadSubscription == true) "Не следить за веткой" else "Следить за веткой")
                }
            }
            if (mine && message.delivery == DeliveryState.Failed) {
                TextButton(onClick = onRetry, content = ComposableSingletons.retryButton)
            }
        }
        if (!deleted && (!selectionMode || selected && singleSelected)) {
            Box {
                IconButton(
                    onClick = { menuOpen = true },
                    modifier = Modifier.size(32.dp).semantics { contentDescription = "Меню сообщения" },
                    content = ComposableSingletons.moreVertIcon,
                )
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = ComposableSingletons.replyLabel,
                        leadingIcon = ComposableSingletons.replyIcon,
                        onClick = { menuOpen = false; onReply() },
                    )
                    DropdownMenuItem(
                        text = ComposableSingletons.selectLabel,
                        leadingIcon = ComposableSingletons.checkIcon,
                        onClick = { menuOpen = false; onSelectionToggle() },
                    )
                    DropdownMenuItem(
                        text = ComposableSingletons.selectReactionLabel,
                        onClick = { menuOpen = false; pickerOpen = true },
                    )
                    DropdownMenuItem(
                        text = ComposableSingletons.forwardLabel,
                        leadingIcon = ComposableSingletons.forwardIcon,
                        onClick = { menuOpen = false; onForward() },
                    )
                    if (message.text.isNotBlank()) {
                        DropdownMenuItem(
                            text = ComposableSingletons.copyTextLabel,
                            leadingIcon = ComposableSingletons.copyIcon,
                            onClick = { menuOpen = false; clipboard.setText(AnnotatedString(message.text)) },
                        )
                    }
                    if (showReminderAction) {
                        DropdownMenuItem(
                            text = ComposableSingletons.personalRemindersLabel,
                            leadingIcon = ComposableSingletons.notificationsIcon,
                            onClick = { menuOpen = false; onReminder() },
                        )
                    }
                    if (mine) {
                        DropdownMenuItem(
                            text = ComposableSingletons.editLabel,
                            leadingIcon = ComposableSingletons.editIcon,
                            onClick = { menuOpen = false; onEdit() },
                        )
                        DropdownMenuItem(
                            text = ComposableSingletons.deleteLabelError,
                            leadingIcon = ComposableSingletons.deleteIcon,
                            onClick = { menuOpen = false; onDelete() },
                        )
                    } else {
                        DropdownMenuItem(
                            text = ComposableSingletons.complainLabel,
                            leadingIcon = ComposableSingletons.flagIcon,
                            onClick = { menuOpen = false; onReport() },
                        )
                    }
                    if (mine && message.delivery == DeliveryState.Failed) {
                        DropdownMenuItem(
                            text = ComposableSingletons.resendLabel,
                            onClick = { menuOpen = false; onRetry() },
                        )
                    }
                }
            }
        }
    }
    if (pickerOpen) {
        ReactionPickerSheet(onDismiss = { pickerOpen = false }, onSelect = { emoji ->
            pickerOpen = false
            onReaction(emoji)
        })
    }
}

/**
 * The plain bubble of one message with its own small action row: reply, a thumbs-up, edit and
 * delete for one's own messages, report for others', and retry for a failed send.
 */
@Composable
internal fun MessageBubble(
    message: MessageDto,
    mine: Boolean,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
    onReaction: () -> Unit,
    onRetry: () -> Unit,
    onOpenAttachment: (Any?) -> Unit,
) {
    val deleted = message.deletedAt != null || message.expiredAtEpochSeconds != null
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        Surface(shape = RoundedCornerShape(16.dp), color = if (mine) Color(0xFFE3F0DE) else Color.White) {
            Column(Modifier.widthIn(max = 300.dp).padding(horizontal = 10.dp, vertical = 6.dp)) {
                if (!mine) Text(message.authorName, color = androidPrimary, style = MaterialTheme.typography.labelMedium)
                message.replyTo?.let { MessageQuote(it.authorName, quoteExcerpt(it), own = mine) }
                if (!deleted) message.attachments.forEach { attachment -> AttachmentTile(attachment, { onOpenAttachment(attachment) }) }
                CompactMessageText(
                    AnnotatedString(if (deleted || message.text.isBlank()) messageExcerpt(message) else message.text),
                    androidInk,
                    messageClock(message.createdAt),
                    message.delivery,
                    message.editedAt != null,
                    showStatus = mine,
                )
            }
        }
        if (!deleted) {
            Row {
                TextButton(onClick = onReply) { Text("Ответить") }
                TextButton(onClick = onReaction) { Text("👍 " + (message.reactions.firstOrNull { it.emoji == "👍" }?.count ?: 0)) }
                if (mine) {
                    TextButton(onClick = onEdit) { Text("Изменить") }
                    TextButton(onClick = onDelete) { Text("Удалить", color = androidError) }
                } else {
                    TextButton(onClick = onReport) { Text("Пожаловаться") }
                }
                if (mine && message.delivery == DeliveryState.Failed) TextButton(onClick = onRetry, content = ComposableSingletons.retryButton)
            }
        }
    }
}

/** An image or video shows its preview, asked for once when missing; other kinds show as a file tile. */
@Composable
private fun MessageAttachment(
    attachment: AttachmentDto,
    bytes: ByteArray?,
    failed: Boolean,
    onAttachment: (AttachmentDto) -> Unit,
    onEnsurePreview: (String) -> Unit,
) {
    if (attachment.kind != AttachmentKind.Image && attachment.kind != AttachmentKind.Video) {
        AttachmentTile(attachment, { onAttachment(attachment) })
        return
    }
    // The server's copy of a just-sent attachment brings its thumbnail path, so that restarts the ask.
    LaunchedEffect(attachment.id, attachment.thumbnailUrl, bytes == null) {
        if (bytes == null && !failed && canRequestAttachmentPreview(attachment)) onEnsurePreview(attachment.id)
    }
    val image = rememberThumbnail(bytes)
    Box(
        Modifier
            .size(width = 220.dp, height = 160.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(androidPaper)
            .clickable { onAttachment(attachment) }
            .semantics { contentDescription = attachment.fileName },
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            Image(image, contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } else {
            Text(
                if (attachment.kind == AttachmentKind.Video) "Видео" else if (failed) "Предпросмотр не загружен" else "Фотография",
                color = androidMuted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** Question, options with their share of the voters, status and privacy labels, and the poll's actions. */
@Composable
private fun PollCard(
    poll: PollDto,
    presentation: AndroidPollPresentation,
    enabled: Boolean,
    onVote: (String) -> Unit,
    onClose: () -> Unit,
    onRetry: () -> Unit,
) {
    Column(
        Modifier.widthIn(max = androidPollCardMaxWidthDp(LocalConfiguration.current.screenWidthDp).dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(poll.question, color = androidInk, fontWeight = FontWeight.SemiBold)
        Text(presentation.statusLabel, color = androidMuted, style = MaterialTheme.typography.labelSmall)
        poll.options.forEach { option ->
            val percent = androidPollPercent(option.voteCount, poll.totalVoters)
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = enabled && presentation.canVote) { onVote(option.optionId) }
                    .semantics { selected = option.selectedByMe }
                    .padding(vertical = 2.dp),
            ) {
                Row {
                    Text((if (option.selectedByMe) "✓ " else "") + option.text, Modifier.weight(1f), color = androidInk)
                    Text("$percent%", color = androidMuted)
                }
                LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth(), color = androidPrimary)
            }
        }
        Text("Проголосовали: ${poll.totalVoters}", color = androidMuted, style = MaterialTheme.typography.labelSmall)
        Text(presentation.privacyLabel, color = androidMuted, style = MaterialTheme.typography.labelSmall)
        presentation.errorMessage?.let { error ->
            Text(error, color = androidError, style = MaterialTheme.typography.labelSmall)
            TextButton(onClick = onRetry, enabled = enabled && !presentation.loading, content = ComposableSingletons.retryTextButton)
        }
        if (enabled && presentation.canClose) {
            TextButton(onClick = onClose, content = ComposableSingletons.finishPollButton)
        }
    }
}

/** Mentions of the text are drawn bold in the primary colour; deleted messages have none. */
private fun mentionText(text: String, message: MessageDto, deleted: Boolean): AnnotatedString = buildAnnotatedString {
    append(text)
    if (!deleted && text == message.text) {
        retainExactAndroidMentions(text, message.mentions).forEach { mention ->
            addStyle(SpanStyle(color = androidPrimary, fontWeight = FontWeight.SemiBold), mention.startUtf16, mention.startUtf16 + mention.lengthUtf16)
        }
    }
}

/** Hour and minute of an ISO instant in the device zone; an unreadable value shows nothing. */
internal fun messageClock(createdAt: String, zoneId: ZoneId = ZoneId.systemDefault()): String =
    runCatching { DateTimeFormatter.ofPattern("HH:mm").format(Instant.parse(createdAt).atZone(zoneId)) }.getOrDefault("")

/** Decodes preview bytes once per array; unreadable bytes give null. */
@Composable
internal fun rememberThumbnail(bytes: ByteArray?): ImageBitmap? = remember(bytes) {
    bytes?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull() }
}

/** The avatar of a person: their picture when its bytes are known, else their initials on a tint. */
@Composable
internal fun EditorialAvatar(identity: EditorialAvatarIdentity, bytes: ByteArray?, sizeDp: Int) {
    val image = rememberThumbnail(bytes)
    Box(
        Modifier
            .size(sizeDp.dp)
            .clip(CircleShape)
            .background(listOf(androidPrimarySoft, Color(0xFFF3E3D3), Color(0xFFDDE6F3), Color(0xFFEFE0EC))[Math.floorMod(identity.userId.hashCode(), 4)]),
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            Image(image, contentDescription = identity.displayName, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } else {
            Text(initialsFor(identity.displayName), color = androidInk, style = MaterialTheme.typography.labelMedium)
        }
    }
}
