/*
 * Builds the open-room screen from SuperchatState plus per-room UI state held in remembered
 * MutableState holders. chatTimeline merges the messages with this room's call outcomes into one
 * newest-first list, which a reversed LazyColumn draws, so index 0 sits at the bottom. The header,
 * the selection bar, the composer and the dialogs and sheets all read and write the same holders,
 * such as replyTo, editing, selectedIds, forwardQueue and reporting. Every change that leaves the
 * device goes through the view model. The pure helpers for timeline order, day labels, list keys
 * and header text sit beside the composables and need no Compose runtime.
 */
package app.superchat

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.AttachmentKind
import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.ConversationSecurityDto
import app.superchat.messaging.domain.DeliveryState
import app.superchat.messaging.domain.MemberDto
import app.superchat.messaging.domain.MentionDto
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.PersonalReminderDto
import app.superchat.messaging.domain.PersonalReminderStatus
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomKind
import app.superchat.messaging.domain.SafetyReportCategory
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Keys of call entries in the timeline start with this, so they never meet a message id. */
internal const val CallTimelineKeyPrefix = "call:"

/**
 * Documents wait in the pending holder for the "open document?" question; every other kind opens
 * at once.
 */
internal fun requestOpenAttachment(
    onOpenAttachment: (AttachmentDto) -> Unit,
    pendingAttachment: MutableState<AttachmentDto?>,
    attachment: AttachmentDto,
) {
    // Only documents wait for the confirm dialog, which then calls viewModel.openAttachment
    // itself. Images and every other kind go straight to onOpenAttachment.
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
        // Epoch seconds are formatted by formatScheduledEpochSeconds, the same helper used for the
        // accessibility action and the scheduled-message list.
        Text(formatScheduledEpochSeconds(reminder.remindAtEpochSeconds), color = androidInk, style = MaterialTheme.typography.titleSmall)
        // The when has no else, so it must cover every PersonalReminderStatus. A new status will
        // not compile until it gets a label here.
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
        // The note is only informational. Whether the buttons appear is decided separately by
        // canMutate.
        if (!standardSecurity) {
            Text("Напоминания доступны только в обычных чатах", color = androidMuted, style = MaterialTheme.typography.labelSmall)
        }
        // canMutate removes the buttons altogether. mutationPending only disables them, so the
        // card keeps its layout while a change is in flight.
        if (canMutate) {
            Row {
                TextButton(onClick = { onEdit(reminder) }, enabled = !mutationPending, content = ComposableSingletons.editButton)
                TextButton(onClick = { onCancel(reminder) }, enabled = !mutationPending, content = ComposableSingletons.deleteButton)
            }
        }
    }
}

/**
 * The open room: its header with the call, poll and room actions, the timeline (newest at the
 * bottom, day chips, calls, messages), the composer with reply, edit, mentions, attachments and
 * voice notes, and the room's dialogs and sheets. Back closes the room.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatScreen(
    viewModel: SuperchatViewModel,
    state: SuperchatState,
    requestPermission: (String, (Boolean) -> Unit) -> Unit,
) {
    // With no selected room nothing is drawn. The early return also skips every remember below, so
    // per-room UI state exists only while a room is open.
    val room = state.selectedRoom ?: return
    // A room whose messages or members are not loaded yet gets empty lists, which gives an empty
    // timeline and a member count of zero.
    val messages = state.messages[room.id].orEmpty()
    val members = state.roomMembers[room.id].orEmpty()
    val personal by viewModel.personalMessaging.collectAsState()
    val thumbnails by viewModel.attachmentThumbnails.collectAsState()
    val thumbnailFailures by viewModel.attachmentThumbnailFailures.collectAsState()
    val scheduled by viewModel.scheduledMessaging.collectAsState()
    val attachmentQueue by viewModel.attachmentQueue.collectAsState()
    val interruptedVoice by viewModel.interruptedVoiceRecordings.collectAsState()
    // standard gates polls, thread subscriptions, send-later, scheduled messages and calls. Rooms
    // of any other security mode get none of these.
    val standard = room.securityMode == ConversationSecurityDto.Standard
    val draft = state.drafts[room.id].orEmpty()
    val onDraftChange = remember(viewModel) { UpdateDraftReference(viewModel) }
    val onOpenAttachment = remember(viewModel) { OpenAttachmentReference(viewModel) }

    // Every holder keyed on room.id is recreated when the room changes. A reply, edit, selection,
    // forward, report or open sheet from the previous room never carries over. composerFocus and
    // listState are not keyed this way.
    val replyTo = remember(room.id) { mutableStateOf<MessageDto?>(null) }
    val editing = remember(room.id) { mutableStateOf<MessageDto?>(null) }
    val forwardQueue = remember(room.id) { mutableStateOf<List<MessageDto>>(emptyList()) }
    val forwarding = remember(room.id) { mutableStateOf<MessageDto?>(null) }
    val forwardDestination = remember(room.id) { mutableStateOf<RoomDto?>(null) }
    val forwardOperationId = remember(room.id) { mutableStateOf<String?>(null) }
    val pendingJump = remember(room.id) { mutableStateOf<String?>(null) }
    val messageBounds = remember(room.id) { mutableStateMapOf<String, Rect>() }
    val activeActionsId = remember(room.id) { mutableStateOf<String?>(null) }
    val selectedIds = remember(room.id) { mutableStateOf(emptySet<String>()) }
    val reporting = remember(room.id) { mutableStateOf<MessageDto?>(null) }
    val reminderTarget = remember(room.id) { mutableStateOf<MessageDto?>(null) }
    val pendingAttachment = remember(room.id) { mutableStateOf<AttachmentDto?>(null) }
    val draftMentions = remember(room.id) { mutableStateOf<List<MentionDto>>(emptyList()) }
    val composerFocus = remember { FocusRequester() }
    var reactionPickerFor by remember(room.id) { mutableStateOf<MessageDto?>(null) }
    var confirmDeleteSelected by remember(room.id) { mutableStateOf(false) }
    var pollDialogOpen by remember(room.id) { mutableStateOf(false) }
    var remindersOpen by remember(room.id) { mutableStateOf(false) }
    var reminderEdit by remember(room.id) { mutableStateOf<PersonalReminderDto?>(null) }
    var scheduleLaterOpen by remember(room.id) { mutableStateOf(false) }
    var scheduledListOpen by remember(room.id) { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val clipboard = LocalClipboardManager.current

    // Back is consumed here and closes the room, instead of leaving the activity.
    BackHandler { viewModel.closeRoom() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer reports this room as visible on resume and clears visibility on pause. A
    // lifecycle that is already resumed replays ON_RESUME to a newly added observer, so visibility
    // is set as soon as the effect runs. The returned ChatVisibilityDisposable runs when the room
    // or owner changes or the screen leaves composition.
    DisposableEffect(room.id, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.updateChatVisibility(room.id)
            if (event == Lifecycle.Event.ON_PAUSE) viewModel.updateChatVisibility(null)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ChatVisibilityDisposable(lifecycleOwner, observer, viewModel)
    }
    // Runs once per room opened. Recordings cut off earlier show in the composer's bar.
    LaunchedEffect(room.id) { viewModel.refreshInterruptedVoice() }
    // Collects the ids of messages that at least one loaded message replies to. It is recomputed
    // only when the messages list instance changes.
    val threadRoots = remember(messages) { messages.mapNotNull { it.replyTo?.messageId }.toSet() }
    // Set equality is structural, so a new list with the same reply roots does not restart the
    // refresh. Only standard rooms ask for subscriptions.
    LaunchedEffect(room.id, threadRoots) { if (standard) viewModel.refreshThreadSubscriptions(threadRoots) }

    // Only call outcomes of this room are merged in. The timeline is rebuilt when the messages,
    // the outcomes or the room change.
    val timeline = remember(messages, state.callOutcomes, room.id) {
        chatTimeline(messages, state.callOutcomes.filter { it.roomId == room.id })
    }
    // A new newest entry scrolls to it when the list already shows the newest end.
    LaunchedEffect(timeline.firstOrNull()) { if (listState.firstVisibleItemIndex <= 1) scrollToStart(listState) }
    // A quoted message scrolls into view once it is in the timeline, at once or after it loads.
    LaunchedEffect(pendingJump.value, timeline) {
        // Timeline entries are the first items of the LazyColumn, so an index in the timeline is
        // also the list index. Day chips and calls are counted like any other entry.
        val index = timeline.indexOfFirst { it is ChatTimelineEntry.Message && it.value.id == pendingJump.value }
        // If the quoted message is not in the timeline yet, pendingJump stays set. The effect runs
        // again with each new timeline and scrolls once the message appears.
        if (index >= 0) {
            listState.animateScrollToItem(index)
            // Clearing the target stops later timeline updates from jumping back to the same
            // message.
            pendingJump.value = null
        }
    }
    // Gathers the state holders and callbacks every timeline row needs. It is rebuilt on each
    // recomposition, not remembered. onReaction ignores its first argument and looks the message
    // up by id, doing nothing if the message is not loaded. onVotePoll finds the poll among the
    // loaded messages and votes only when androidPollVoteSelection returns a selection.
    // onRequestThumbnail searches every message's attachments for the id and ignores ids it cannot
    // find.
    val itemContent = ChatTimelineItemContent(
        items = timeline,
        onVideoCall = { viewModel.startVideoCall(room.id) },
        onAudioCall = { viewModel.startAudioCall(room.id) },
        personalReminders = personal.reminders,
        timeline = timeline,
        messageBounds = messageBounds,
        activeActionsIdState = activeActionsId,
        selectedIdsState = selectedIds,
        state = state,
        thumbnailBytes = thumbnails,
        thumbnailFailures = thumbnailFailures,
        visualAvatarBytes = emptyMap(),
        replyToState = replyTo,
        editingState = editing,
        forwardQueueState = forwardQueue,
        forwardingState = forwarding,
        forwardDestinationState = forwardDestination,
        onClearError = ClearErrorReference(viewModel),
        pendingJumpState = pendingJump,
        onLoadQuotedMessage = viewModel::loadQuotedMessage,
        threadSubscriptions = scheduled.subscriptions.mapValues { it.value.subscribed },
        room = room,
        messages = messages,
        onToggleThreadSubscription = viewModel::toggleThreadSubscription,
        draftMentionsState = draftMentions,
        onDraftChange = onDraftChange,
        onDelete = { message -> viewModel.deleteMessage(message.id) },
        reportingState = reporting,
        onReaction = { _, messageId, emoji ->
            messages.firstOrNull { it.id == messageId }?.let { ReactionToggle(it, ToggleReactionReference(viewModel))(emoji) }
        },
        onRetry = RetryMessageReference(viewModel),
        reminderTargetState = reminderTarget,
        standardReminderActionsAvailable = canUseAndroidPersonalReminders(room.securityMode),
        pollActionsAvailable = standard,
        pollMutationIds = personal.pollMutationIds,
        pollErrors = personal.pollErrors,
        onVotePoll = { pollId, optionId ->
            messages.firstNotNullOfOrNull { it.poll?.takeIf { poll -> poll.pollId == pollId } }
                ?.let { poll -> androidPollVoteSelection(poll, optionId, viewModel.currentEpochSeconds()) }
                ?.let { viewModel.votePoll(pollId, it) }
        },
        onClosePoll = ClosePollReference(viewModel),
        onRetryPoll = RetryPollReference(viewModel),
        pendingAttachmentState = pendingAttachment,
        onOpenAttachment = AttachmentOpenAction(onOpenAttachment, pendingAttachment),
        onRequestThumbnail = { id ->
            messages.firstNotNullOfOrNull { message -> message.attachments.firstOrNull { it.id == id } }
                ?.let(RequestAttachmentThumbnailReference(viewModel))
        },
        composerFocus = composerFocus,
    )

    Surface(Modifier.fillMaxSize(), color = androidFeed) {
        // safeDrawingPadding keeps the header, the list and the composer out of the system bars
        // and the on-screen keyboard.
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            // Any selection replaces the room header with the selection bar. Clearing the
            // selection brings the header back.
            if (selectedIds.value.isEmpty()) {
                ChatHeader(
                    room = room,
                    state = state,
                    members = members,
                    onBack = viewModel::closeRoom,
                    onAudioCall = { viewModel.startAudioCall(room.id) },
                    onVideoCall = { viewModel.startVideoCall(room.id) },
                    onCreatePoll = { pollDialogOpen = true },
                    onReminders = {
                        viewModel.refreshPersonalReminders()
                        remindersOpen = true
                    },
                    onSendLater = { scheduleLaterOpen = true },
                    onScheduledMessages = {
                        viewModel.refreshScheduledMessages()
                        scheduledListOpen = true
                    },
                    onRoomInfo = viewModel::openMembers,
                )
            } else {
                // Only ids of loaded messages are counted. A selected message that leaves the list
                // drops out of the count, the copy and the delete check.
                val selected = messages.filter { it.id in selectedIds.value }
                Row(
                    Modifier.fillMaxWidth().background(androidBackground).padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = { selectedIds.value = emptySet() }, content = ComposableSingletons.cancelSelectionIcon)
                    Text("Выбрано: ${selected.size}", Modifier.weight(1f), color = androidInk)
                    // Copy joins the selected texts one per line, in the order of the messages
                    // list rather than the order they were picked.
                    IconButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(selected.joinToString("\n") { it.text }))
                            selectedIds.value = emptySet()
                        },
                        content = ComposableSingletons.copySelectedIcon,
                    )
                    // isNotEmpty is needed because all() is true on an empty list. The delete icon
                    // then shows only when every selected message is the user's own.
                    if (selected.isNotEmpty() && selected.all { it.authorId == state.signedInUserId }) {
                        IconButton(onClick = { confirmDeleteSelected = true }, content = ComposableSingletons.deleteSelectedIcon)
                    }
                }
            }
            // Any error from the view model shows as a strip above the list until
            // ClearErrorReference dismisses it.
            state.errorMessage?.let { error ->
                Row(
                    Modifier.fillMaxWidth().background(androidErrorContainer).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(error, Modifier.weight(1f), color = androidError, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = ClearErrorReference(viewModel), content = ComposableSingletons.closeDialogButton)
                }
            }
            // reverseLayout puts index 0 at the bottom. The newest-first timeline therefore reads
            // top to bottom in time order, and the banners added after it appear at the very top.
            LazyColumn(
                state = listState,
                reverseLayout = true,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // Keys come from chatTimelineKey, so the list keeps each row's state and scroll
                // anchor when new entries arrive.
                items(
                    count = timeline.size,
                    key = { index -> chatTimelineKey(timeline[index]) },
                    contentType = LegacyChatItemContentType(ChatTimelineContentType, timeline),
                ) { index -> itemContent(this, index) }
                // The loading banner shows only while the room has no messages at all. A reload
                // over existing messages shows nothing.
                if (state.loading && messages.isEmpty()) item(content = ComposableSingletons.chatLoadingBannerItem)
                if (!state.realtimeConnected) item(content = ComposableSingletons.chatConnectionBannerItem)
            }
            if (selectedIds.value.isNotEmpty()) {
                val selected = messages.filter { it.id in selectedIds.value }
                Row(Modifier.fillMaxWidth().background(androidBackground), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // Reply needs exactly one selected message. Forward works for any number of
                    // them.
                    if (selected.size == 1) {
                        TextButton(
                            onClick = {
                                ReplyAction(selected.single(), composerFocus, replyTo, editing)()
                                selectedIds.value = emptySet()
                            },
                            content = ComposableSingletons.replyWithIconButton,
                        )
                    }
                    // Filling the forward queue is what opens the forward dialog, because
                    // forwardItems becomes non-empty. The destination resets so an earlier choice
                    // is not reused.
                    TextButton(
                        onClick = {
                            forwardQueue.value = selected
                            forwardDestination.value = null
                            selectedIds.value = emptySet()
                        },
                        content = ComposableSingletons.forwardWithIconButton,
                    )
                }
            } else {
                // The composer receives only queue entries of this room. The queue itself holds
                // attachments of every room.
                ChatComposer(
                    viewModel = viewModel,
                    state = state,
                    room = room,
                    members = members,
                    draft = draft,
                    onDraftChange = onDraftChange,
                    draftMentions = draftMentions,
                    replyTo = replyTo,
                    editing = editing,
                    composerFocus = composerFocus,
                    attachmentQueue = attachmentQueue.filter { it.roomId == room.id },
                    interruptedVoice = interruptedVoice,
                    requestPermission = requestPermission,
                )
            }
        }
    }

    // The overlay belongs to the message whose id is active. If that message is no longer loaded,
    // the overlay disappears without clearing the id.
    activeActionsId.value?.let { id -> messages.firstOrNull { it.id == id } }?.let { message ->
        val mine = message.authorId == state.signedInUserId
        // Expired messages count as deleted too, which limits what the overlay offers for them.
        val deleted = message.deletedAt != null || message.expiredAtEpochSeconds != null
        val additional = buildList {
            // Reporting is offered only on other people's messages, and reminders only where
            // canUseAndroidPersonalReminders allows them for the room's security mode.
            if (!mine) add(AdditionalMessageAction("Пожаловаться", ReportMessageAction(message, reporting)))
            if (canUseAndroidPersonalReminders(room.securityMode)) add(AdditionalMessageAction("Напомнить", ReminderAction(message, reminderTarget)))
        }
        MessageActionsOverlay(
            anchorBounds = messageBounds[message.id],
            own = mine,
            availability = MessageActionAvailability(
                deleted = deleted,
                canForward = message.poll == null && message.contentEnvelope == null,
                hasText = message.text.isNotBlank(),
                canEdit = mine && message.delivery != DeliveryState.Failed && message.poll == null,
                canDelete = mine,
                canRetry = mine && message.delivery == DeliveryState.Failed,
            ),
            onDismiss = { ActiveActionsToggle(message, activeActionsId)(false) },
            onAction = { action ->
                when (action) {
                    MessageActionId.Reply -> ReplyAction(message, composerFocus, replyTo, editing)()
                    MessageActionId.Forward -> ForwardStartAction(message, ClearErrorReference(viewModel), forwardQueue, forwarding, forwardDestination)()
                    MessageActionId.Copy -> clipboard.setText(AnnotatedString(message.text))
                    MessageActionId.Edit -> EditMessageAction(message, onDraftChange, editing, replyTo, draftMentions)()
                    MessageActionId.Select -> SelectToggle(message, selectedIds)()
                    MessageActionId.Delete -> DeleteMessageAction(DeleteMessageReference(viewModel), message)()
                    MessageActionId.Retry -> RetryMessageAction(RetryMessageReference(viewModel), message)()
                    MessageActionId.More -> Unit
                }
            },
            onReaction = ReactionToggle(message, ToggleReactionReference(viewModel)),
            onOpenReactionPicker = { reactionPickerFor = message },
            additionalActions = additional,
            selectedReactions = message.reactions.filter { it.reactedByMe }.map { it.emoji }.toSet(),
        ) {
            Surface(shape = RoundedCornerShape(16.dp), color = if (mine) Color(0xFFE3F0DE) else Color.White) {
                Text(messageExcerpt(message), Modifier.padding(10.dp), color = androidInk)
            }
        }
    }
    // The sheet closes before the reaction is toggled, so a picked emoji always dismisses the
    // sheet.
    reactionPickerFor?.let { message ->
        ReactionPickerSheet(onDismiss = { reactionPickerFor = null }, onSelect = { emoji ->
            reactionPickerFor = null
            ReactionToggle(message, ToggleReactionReference(viewModel))(emoji)
        })
    }
    if (confirmDeleteSelected) {
        // Confirming deletes every id in selectedIds one by one, then clears the selection and the
        // dialog.
        AlertDialog(
            onDismissRequest = { confirmDeleteSelected = false },
            text = ComposableSingletons.deleteMessagesQuestion,
            confirmButton = {
                TextButton(
                    onClick = {
                        selectedIds.value.forEach(DeleteMessageReference(viewModel))
                        selectedIds.value = emptySet()
                        confirmDeleteSelected = false
                    },
                    content = ComposableSingletons.deleteConfirmButton,
                )
            },
            dismissButton = { TextButton(onClick = { confirmDeleteSelected = false }, content = ComposableSingletons.cancelButton) },
        )
    }
    // A multi-message queue takes precedence over the single forwarding message. Example: with
    // three messages queued and one also in forwarding, the three are sent.
    val forwardItems = forwardQueue.value.ifEmpty { listOfNotNull(forwarding.value) }
    if (forwardItems.isNotEmpty()) {
        // The current room is never offered as a destination.
        val targets = state.rooms.filter { it.id != room.id }
        val closeForward = {
            forwardQueue.value = emptyList()
            forwarding.value = null
            forwardDestination.value = null
        }
        // Confirm stays disabled until a destination is picked. Each message is forwarded by its
        // own forwardMessage call, and then all forward state resets.
        AlertDialog(
            onDismissRequest = closeForward,
            title = ComposableSingletons.forwardMessageLabel,
            text = {
                Column {
                    LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        items(targets.size) { index -> RoomItem(targets, forwardDestination, forwardOperationId)(this, index) }
                    }
                    forwardDestination.value?.let { Text("Куда: ${it.title}", color = androidMuted) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val destination = forwardDestination.value ?: return@TextButton
                        forwardItems.forEach { viewModel.forwardMessage(it.id, destination.id) }
                        closeForward()
                    },
                    enabled = forwardDestination.value != null,
                ) { Text("Переслать") }
            },
            dismissButton = { TextButton(onClick = closeForward, content = ComposableSingletons.cancelDialogButton) },
        )
    }
    // The dialog clears reporting before reporting, so a second tap cannot send a second report.
    reporting.value?.let { message ->
        SafetyReportDialog(
            onDismiss = { reporting.value = null },
            onReport = { category ->
                reporting.value = null
                viewModel.reportMessage(message.id, category)
            },
        )
    }
    // Cancelling only clears the pending document; nothing is opened.
    pendingAttachment.value?.let { attachment ->
        AlertDialog(
            onDismissRequest = { pendingAttachment.value = null },
            title = ComposableSingletons.openDocumentQuestion,
            text = { Text(attachment.fileName) },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingAttachment.value = null
                        viewModel.openAttachment(attachment)
                    },
                    content = ComposableSingletons.openDocumentButton,
                )
            },
            dismissButton = { TextButton(onClick = { pendingAttachment.value = null }, content = ComposableSingletons.cancelActionButton) },
        )
    }
    // createPoll receives the options exactly as typed. Any checking happens in
    // canCreateAndroidPoll before the button can be pressed.
    if (pollDialogOpen) {
        PollCreationDialog(room, onDismiss = { pollDialogOpen = false }, onCreate = { question, options, multiple ->
            pollDialogOpen = false
            viewModel.createPoll(question, options, multiple, null)
        })
    }
    val reminderMessage = reminderTarget.value
    val editedReminder = reminderEdit
    // The same time sheet serves a new reminder for a message and a change to an existing one. An
    // edit wins when both are set.
    if (reminderMessage != null || editedReminder != null) {
        ReminderTimeSheet(
            onDismiss = {
                reminderTarget.value = null
                reminderEdit = null
            },
            onPick = { remindAt ->
                if (editedReminder != null) {
                    // Editing changes only the time, keyed by reminderId.
                    viewModel.updatePersonalReminder(editedReminder.reminderId, remindAt)
                } else if (reminderMessage != null) {
                    viewModel.createPersonalReminder(reminderMessage.id, remindAt)
                }
                reminderTarget.value = null
                reminderEdit = null
            },
            nowEpochSeconds = viewModel::currentEpochSeconds,
        )
    }
    // While an edit is open the list sheet is hidden, so only the time sheet shows. remindersOpen
    // stays true, so the list returns once the edit ends.
    if (remindersOpen && reminderEdit == null) {
        ModalBottomSheet(onDismissRequest = { remindersOpen = false }, containerColor = androidBackground) {
            // ReminderDateComparator fixes the display order, independent of the order the server
            // returned.
            val reminders = personal.reminders.sortedWith(ReminderDateComparator<PersonalReminderDto>())
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { ComposableSingletons.personalRemindersHeading() }
                    TextButton(onClick = RefreshPersonalRemindersReference(viewModel), enabled = !personal.remindersLoading, content = ComposableSingletons.updateButton)
                }
                personal.remindersError?.let { Text(it, color = androidError) }
                // The empty text waits for the first load to finish, so "no reminders" never
                // flashes while loading.
                if (personal.remindersLoaded && reminders.isEmpty()) Text("Напоминаний нет", color = androidMuted)
                // The security mode of each reminder's room decides, inside ReminderItemContent,
                // whether that reminder can be edited or cancelled.
                val content = ReminderItemContent(
                    reminders,
                    state.rooms.associate { it.id to it.securityMode },
                    personal.reminderMutationMessageIds,
                    onEdit = { reminderEdit = it },
                    onCancel = { viewModel.cancelPersonalReminder(it.reminderId) },
                )
                LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(reminders.size) { index -> content(this, index) }
                }
            }
        }
    }
    // The draft is passed as it stands when the dialog is confirmed. Nothing here clears it.
    if (scheduleLaterOpen) {
        ScheduleMessageSheet(onDismiss = { scheduleLaterOpen = false }, onConfirm = { epochSeconds ->
            scheduleLaterOpen = false
            viewModel.scheduleMessage(draft, epochSeconds)
        })
    }
    if (scheduledListOpen) {
        ModalBottomSheet(onDismissRequest = { scheduledListOpen = false }, containerColor = androidBackground) {
            // forRoom narrows the shared scheduled-message state to this room.
            val roomScheduled = scheduled.forRoom(room.id)
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
                ComposableSingletons.scheduledMessagesLabel()
                // The empty text is withheld while loading is in progress.
                if (!scheduled.loading && roomScheduled.isEmpty()) Text("Отложенных сообщений нет", color = androidMuted)
                roomScheduled.forEach { item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(formatScheduledEpochSeconds(item.scheduledForEpochSeconds), color = androidMuted, style = MaterialTheme.typography.labelSmall)
                            Text(item.message.text, color = androidInk, maxLines = 2)
                        }
                        TextButton(onClick = { viewModel.cancelScheduledMessage(item.scheduledMessageId) }, content = ComposableSingletons.deleteItemButton)
                    }
                }
                TextButton(onClick = { scheduledListOpen = false }, content = ComposableSingletons.closeSheetButton)
            }
        }
    }
    // The room info sheet follows state.memberListOpen, not a local flag, so it is opened and
    // closed through the view model.
    if (state.memberListOpen) {
        RoomInfoSheet(viewModel, state, room, members, thumbnails, thumbnailFailures)
    }
}

/** Newest first, with a day chip after (above) each day's entries; calls of the room sit among the messages. */
internal fun chatTimeline(
    messages: List<MessageDto>,
    calls: List<CallOutcomeDto>,
    zoneId: ZoneId = ZoneId.systemDefault(),
    today: LocalDate = LocalDate.now(zoneId),
): List<ChatTimelineEntry> {
    // A message whose createdAt is not an ISO-8601 instant gets a null time. Calls always have
    // one, taken from epoch seconds.
    val timed = messages.map { TimedChatEntry(runCatching { Instant.parse(it.createdAt) }.getOrNull(), ChatTimelineEntry.Message(it)) } +
        calls.map { TimedChatEntry(Instant.ofEpochSecond(it.createdAtEpochSeconds), ChatTimelineEntry.Call(it)) }
    val entries = mutableListOf<ChatTimelineEntry>()
    // day holds the date of the last chip emitted, so one chip covers a run of entries on the same
    // date.
    var day: LocalDate? = null
    // Untimed entries keep their place at the end, after every dated one.
    timed.sortedWith(compareBy(nullsLast()) { it.createdAt }).forEach { entry ->
        val date = entry.createdAt?.atZone(zoneId)?.toLocalDate()
        // Undated entries neither add a chip nor reset the day. sortedWith is stable, so at equal
        // times messages stay ahead of calls. Example: ascending M1, M2 on day A and C1 on day B
        // gives [DayA, M1, M2, DayB, C1]. Reversed, that is [C1, DayB, M2, M1, DayA], so each chip
        // sits above its entries in the reversed list.
        if (date != null && date != day) {
            entries += ChatTimelineEntry.Day(chatDayLabel(date, today))
            day = date
        }
        entries += entry.entry
    }
    // asReversed returns a reversed view over the local list, not a copy. That is safe only
    // because nothing changes the list after this point.
    return entries.asReversed()
}

/**
 * Today and yesterday get words. Other days show day and month names in Russian, with the year
 * added only when it differs from the current year. Every date therefore gets a distinct label,
 * which the "day:" keys rely on.
 */
internal fun chatDayLabel(date: LocalDate, today: LocalDate): String = when (date) {
    today -> "Сегодня"
    today.minusDays(1) -> "Вчера"
    else -> DateTimeFormatter.ofPattern(if (date.year == today.year) "d MMMM" else "d MMMM yyyy", Locale.forLanguageTag("ru")).format(date)
}

/**
 * The "call:" and "day:" prefixes keep call and day keys apart from each other. Message ids are
 * used raw.
 */
internal fun chatTimelineKey(entry: ChatTimelineEntry): String = when (entry) {
    is ChatTimelineEntry.Message -> entry.value.id
    is ChatTimelineEntry.Call -> CallTimelineKeyPrefix + entry.value.invitationId
    is ChatTimelineEntry.Day -> "day:" + entry.label
}

/**
 * Typing beats every other label. In direct rooms the typer is not named, since only one other
 * person can be typing. Group rooms list every typing name, joined by commas.
 */
internal fun chatHeaderPresentation(room: RoomDto, members: List<MemberDto>, typingNames: List<String>): ChatHeaderPresentation {
    val direct = room.kind == RoomKind.Direct
    val label = when {
        typingNames.isNotEmpty() && direct -> "печатает…"
        typingNames.isNotEmpty() -> typingNames.joinToString(", ") + " печатает…"
        direct -> "личный чат"
        else -> "участников: ${members.size}"
    }
    return ChatHeaderPresentation(room.title, label, direct)
}

/**
 * Draws the room header. androidCompactLayout decides which of audio call, video call and poll fit
 * as icons, and each action that does not fit appears in the overflow menu instead, never in both
 * places.
 */
@Composable
private fun ChatHeader(
    room: RoomDto,
    state: SuperchatState,
    members: List<MemberDto>,
    onBack: () -> Unit,
    onAudioCall: () -> Unit,
    onVideoCall: () -> Unit,
    onCreatePoll: () -> Unit,
    onReminders: () -> Unit,
    onSendLater: () -> Unit,
    onScheduledMessages: () -> Unit,
    onRoomInfo: () -> Unit,
) {
    // The user's own id is removed from the typing set. Each remaining id is shown as the member's
    // display name, or as the raw id when no loaded member matches.
    val typing = state.typingUsers[room.id].orEmpty() - state.signedInUserId.orEmpty()
    val header = chatHeaderPresentation(room, members, typing.map { id -> members.firstOrNull { it.userId == id }?.displayName ?: id })
    val layout = androidCompactLayout(LocalConfiguration.current.screenWidthDp, LocalDensity.current.fontScale)
    val standard = room.securityMode == ConversationSecurityDto.Standard
    // Calls are disabled in non-standard rooms and while any call is already active, both in the
    // header and in the menu.
    val callsEnabled = standard && state.activeCall == null
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().background(androidBackground).padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, content = ComposableSingletons.backIcon)
        Column(Modifier.weight(1f).clickable(onClick = onRoomInfo)) {
            Text(header.title, color = androidInk, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(header.participantLabel, color = androidMuted, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
        if (layout.showAudioCallInHeader) IconButton(onClick = onAudioCall, enabled = callsEnabled, content = ComposableSingletons.audioCallIcon)
        if (layout.showVideoCallInHeader) IconButton(onClick = onVideoCall, enabled = callsEnabled, content = ComposableSingletons.videoCallIcon)
        if (layout.showPollInHeader && standard) IconButton(onClick = onCreatePoll, content = ComposableSingletons.createPollIcon)
        Box {
            IconButton(onClick = { menuOpen = true }, content = ComposableSingletons.chatActionsIcon)
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // pick closes the menu before running the action, so an action that opens a dialog
                // never leaves the menu open behind it.
                fun pick(action: () -> Unit): () -> Unit = {
                    menuOpen = false
                    action()
                }
                if (!layout.showAudioCallInHeader) {
                    DropdownMenuItem(text = ComposableSingletons.audioCallLabel, leadingIcon = ComposableSingletons.callIcon, onClick = pick(onAudioCall), enabled = callsEnabled)
                }
                if (!layout.showVideoCallInHeader) {
                    DropdownMenuItem(text = ComposableSingletons.videoCallLabel, leadingIcon = ComposableSingletons.videoIcon, onClick = pick(onVideoCall), enabled = callsEnabled)
                }
                if (!layout.showPollInHeader && standard) {
                    DropdownMenuItem(text = ComposableSingletons.createPollLabel, leadingIcon = ComposableSingletons.pollIcon, onClick = pick(onCreatePoll))
                }
                if (canUseAndroidPersonalReminders(room.securityMode)) {
                    DropdownMenuItem(text = ComposableSingletons.personalRemindersLabel, leadingIcon = ComposableSingletons.notificationsIcon, onClick = pick(onReminders))
                }
                if (standard) {
                    DropdownMenuItem(text = ComposableSingletons.sendLaterLabel, onClick = pick(onSendLater))
                    DropdownMenuItem(text = ComposableSingletons.scheduledMessagesLabel, onClick = pick(onScheduledMessages))
                }
                DropdownMenuItem(text = ComposableSingletons.chatInfoLabel, onClick = pick(onRoomInfo))
            }
        }
    }
}

/**
 * Draws the composer stack: interrupted voice, queued attachments, mention suggestions, the reply
 * or edit banner, and then either the voice bar or the input row. Sending and editing go through
 * the view model. The local holders replyTo, editing and draftMentions are cleared as each action
 * completes.
 */
@Composable
private fun ChatComposer(
    viewModel: SuperchatViewModel,
    state: SuperchatState,
    room: RoomDto,
    members: List<MemberDto>,
    draft: String,
    onDraftChange: (String) -> Unit,
    draftMentions: MutableState<List<MentionDto>>,
    replyTo: MutableState<MessageDto?>,
    editing: MutableState<MessageDto?>,
    composerFocus: FocusRequester,
    attachmentQueue: List<AndroidQueuedAttachment>,
    interruptedVoice: List<InterruptedVoiceRecording>,
    requestPermission: (String, (Boolean) -> Unit) -> Unit,
) {
    // A cancelled document picker returns null, and nothing is attached.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.attachFile(it, null) }
    }
    Column(Modifier.fillMaxWidth().background(androidBackground)) {
        // Only the first interrupted recording is shown; the count tells the user how many wait.
        // Recovery is disabled while a new recording is running.
        interruptedVoice.firstOrNull()?.let { recording ->
            InterruptedVoiceBar(
                recording = recording,
                count = interruptedVoice.size,
                enabled = !state.voiceRecording,
                canRecover = true,
                onRecover = viewModel::recoverInterruptedVoice,
                onDelete = viewModel::deleteInterruptedVoice,
            )
        }
        if (attachmentQueue.isNotEmpty()) {
            val content = AttachmentItemContent(
                attachmentQueue,
                attachmentQueue,
                viewModel::retryQueuedAttachment,
                viewModel::pauseAttachments,
                viewModel::removeQueuedAttachment,
            )
            LazyColumn(Modifier.heightIn(max = 160.dp).padding(horizontal = 12.dp)) {
                items(attachmentQueue.size, key = AttachmentItemKey({ it.id }, attachmentQueue)) { index -> content(this, index) }
            }
        }
        // Tapping a suggestion replaces the draft text and the mention list together. A null
        // selection leaves both untouched.
        val suggestions = androidMentionSuggestions(draft, draftMentions.value, members, state.signedInUserId)
        if (suggestions.isNotEmpty()) {
            Row(Modifier.padding(horizontal = 8.dp)) {
                suggestions.forEach { member ->
                    TextButton(onClick = {
                        selectAndroidMention(draft, draftMentions.value, member)?.let { selection ->
                            draftMentions.value = selection.mentions
                            onDraftChange(selection.text)
                        }
                    }) { Text("@" + member.displayName) }
                }
            }
        }
        replyTo.value?.let { message ->
            Row(Modifier.padding(start = 12.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                MessageQuote(message.authorName, messageExcerpt(message), modifier = Modifier.weight(1f))
                IconButton(onClick = { replyTo.value = null }, content = ComposableSingletons.closeCancelIcon)
            }
        }
        // Cancelling an edit clears the draft and its mentions as well, so the edited text does
        // not stay behind as a new message.
        editing.value?.let {
            Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Изменение сообщения", Modifier.weight(1f), color = androidPrimary, style = MaterialTheme.typography.labelMedium)
                TextButton(
                    onClick = {
                        editing.value = null
                        draftMentions.value = emptyList()
                        onDraftChange("")
                    },
                    content = ComposableSingletons.cancelEditTextButton,
                )
            }
        }
        // While recording, the voice bar replaces the whole input row. Stopping sends the
        // recording, and cancelling discards it.
        if (state.voiceRecording) {
            VoiceRecordingBar(recording = true, onCancel = viewModel::cancelVoiceRecording, onSend = viewModel::stopVoiceRecording)
        } else {
            Row(Modifier.padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Attaching is disabled during an edit, because an edit changes only the message
                // text.
                IconButton(onClick = { picker.launch(arrayOf("*/*")) }, enabled = editing.value == null, content = ComposableSingletons.attachFileIcon)
                // Mentions are adjusted against the old draft before the draft changes. Typing is
                // signalled only when the draft crosses between blank and non-blank. Example: ""
                // to "h" sends true, "h" to "hi" sends nothing, and "hi" to "" sends false.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { next ->
                        draftMentions.value = retainAndroidMentionsAfterEdit(draft, next, draftMentions.value)
                        if (draft.isBlank() != next.isBlank()) viewModel.sendTyping(next.isNotBlank())
                        onDraftChange(next)
                    },
                    modifier = Modifier.weight(1f).focusRequester(composerFocus),
                    placeholder = { Text("Сообщение") },
                    maxLines = 5,
                )
                // The mic replaces the send button only when the draft is blank and no edit is
                // open.
                if (draft.isBlank() && editing.value == null) {
                    // Permission is asked on every tap, and recording starts only when it is
                    // granted.
                    IconButton(onClick = {
                        requestPermission(Manifest.permission.RECORD_AUDIO) { granted -> if (granted) viewModel.startVoiceRecording() }
                    }) { Icon(Icons.Outlined.Mic, contentDescription = "Записать голосовое сообщение", tint = androidMuted) }
                } else {
                    // In edit mode the text replaces the edited message and the draft is cleared
                    // here. Otherwise the message is sent with the reply target's id and the
                    // mentions, then the reply and the typing signal are cleared.
                    IconButton(onClick = {
                        val edited = editing.value
                        if (edited != null) {
                            viewModel.editMessage(edited.id, draft, draftMentions.value)
                            editing.value = null
                            onDraftChange("")
                        } else {
                            viewModel.sendMessage(draft, replyTo.value?.id, draftMentions.value)
                            replyTo.value = null
                            viewModel.sendTyping(false)
                        }
                        draftMentions.value = emptyList()
                    }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = androidPrimary) }
                }
            }
        }
    }
}

/** The reasons a message or a person can be reported for. */
@Composable
internal fun SafetyReportDialog(onDismiss: () -> Unit, onReport: (SafetyReportCategory) -> Unit) {
    // Lists one button per category in enum order. The confirm slot is empty, so picking a
    // category is itself the confirmation.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletons.complaintReasonLabel,
        text = {
            Column {
                SafetyReportCategory.entries.forEach { category ->
                    TextButton(onClick = { onReport(category) }) { Text(safetyReportCategoryLabel(category)) }
                }
            }
        },
        confirmButton = ComposableSingletons.emptyContent,
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletons.cancelTextButton) },
    )
}

/**
 * The when has no else, so every SafetyReportCategory must have a label here.
 */
internal fun safetyReportCategoryLabel(category: SafetyReportCategory): String = when (category) {
    SafetyReportCategory.Spam -> "Спам"
    SafetyReportCategory.Harassment -> "Оскорбления или травля"
    SafetyReportCategory.SexualExploitation -> "Сексуальная эксплуатация"
    SafetyReportCategory.Drugs -> "Наркотики"
    SafetyReportCategory.Terrorism -> "Терроризм"
    SafetyReportCategory.Other -> "Другое"
}

@Composable
private fun PollCreationDialog(room: RoomDto, onDismiss: () -> Unit, onCreate: (String, List<String>, Boolean) -> Unit) {
    // The dialog's fields are remembered without keys, so they start fresh each time the dialog
    // enters composition.
    var question by remember { mutableStateOf("") }
    // A new poll starts with two empty options.
    var options by remember { mutableStateOf(listOf("", "")) }
    var multipleChoice by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletons.newPollLabel,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(question, { question = it }, label = ComposableSingletons.questionLabel, modifier = Modifier.fillMaxWidth())
                // Each edit copies the list and replaces one index, so options is never mutated in
                // place.
                options.forEachIndexed { index, option ->
                    OutlinedTextField(
                        option,
                        { value -> options = options.toMutableList().also { it[index] = value } },
                        label = { Text("Вариант ${index + 1}") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Options can only be added, and only up to ten.
                if (options.size < 10) TextButton(onClick = { options = options + "" }, content = ComposableSingletons.addOptionButton)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = multipleChoice, onCheckedChange = { multipleChoice = it })
                    Text("Несколько ответов")
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onCreate(question, options, multipleChoice) },
                enabled = canCreateAndroidPoll(room.securityMode, question, options),
            ) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletons.cancelOptionButton) },
    )
}

/** When to be reminded of a message: in fifteen minutes or in an hour. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReminderTimeSheet(onDismiss: () -> Unit, onPick: (Long) -> Unit, nowEpochSeconds: () -> Long) {
    // Offers two fixed delays and passes the chosen epoch second to onPick.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = androidBackground) {
        Column(Modifier.fillMaxWidth().padding(20.dp)) {
            Text("Напомнить о сообщении", style = MaterialTheme.typography.titleLarge)
            Row {
                // The current time is read at the tap, so the offset counts from then: 15 * 60 =
                // 900 seconds here, and 60 * 60 = 3600 seconds for the hour button.
                TextButton(onClick = { onPick(nowEpochSeconds() + 15 * 60) }, content = in15MinutesLambda)
                TextButton(onClick = { onPick(nowEpochSeconds() + 60 * 60) }, content = inAnHourLambda)
            }
        }
    }
}
